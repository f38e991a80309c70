/*
 * Methods a request may use.
 */
package com.ij.f.d.http;

public enum HttpMethod {
    GET, POST
}
