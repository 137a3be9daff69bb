<#include "breakProcess.ftl">
