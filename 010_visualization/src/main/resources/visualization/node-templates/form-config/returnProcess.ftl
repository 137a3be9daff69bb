<#include "end.ftl">
