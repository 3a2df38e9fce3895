/*
 * Empty abstract supertype that bounds the response types accepted by OnResponse callbacks.
 */
package com.example.mylibrary.api.response

abstract class BaseResponse {
}
