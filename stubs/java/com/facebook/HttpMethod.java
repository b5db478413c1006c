// Stand-in for the Facebook SDK (not served here): the Graph request method.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
