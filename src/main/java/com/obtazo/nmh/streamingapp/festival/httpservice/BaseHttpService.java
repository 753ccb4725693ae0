package com.obtazo.nmh.streamingapp.festival.httpservice;

/**
 * Marker interface for http services created through HttpServiceManager.
 */
public interface BaseHttpService {
}
