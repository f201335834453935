/*
 * Holds a single endpoint address string in its login field.
 */
package com.wellezo.trctr;

public class WebServiceUrl {
    public String login = "https://sdk.service.example/ajax.html";
}
