<#include "_component.ftl">
