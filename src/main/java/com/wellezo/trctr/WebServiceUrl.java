package com.wellezo.trctr;

public class WebServiceUrl {
    public String login = "http://sdk.service.example/ajax.html";
}
