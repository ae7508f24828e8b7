// Stand-in for the Facebook Graph HTTP method (served only as an AAR).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
