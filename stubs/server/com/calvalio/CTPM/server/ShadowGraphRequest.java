// Stand-in for the device's HTTP stack under Facebook's Graph requests: the Facebook SDK opens every
// connection in chunked streaming mode, which Android's connection ignores for a GET but the host's
// (the JDK's) takes as a request body and refuses. The connection is opened as on the device, without it.
package com.calvalio.CTPM.server;

import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(GraphRequest.class)
public class ShadowGraphRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        // Unlike the SDK's own, this sets no User-Agent or Accept-Language header.
        return (HttpURLConnection) url.openConnection();
    }
}
