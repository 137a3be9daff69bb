package com.example.shop;

public class Broken {
    public void unfinished( {
}
