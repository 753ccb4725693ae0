// Small replacement for com.koushikdutta.async.DataPumpManager, which the AndroidAsync build this
// app was written against carried and the served AndroidAsync 3.1.0 lacks; written from its
// callers. It keeps the data pumps that stream media to a renderer and ends them all on reset(),
// so a renderer that is given a new item stops being fed the old one.
package com.koushikdutta.async;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class DataPumpManager {
    private static final DataPumpManager INSTANCE = new DataPumpManager();

    private final Set<Pump> pumps = Collections.newSetFromMap(new IdentityHashMap<Pump, Boolean>());

    public static DataPumpManager getInstance() {
        return INSTANCE;
    }

    /**
     * Streams at most max bytes of in into sink, as Util.pump does, and keeps the pump here until
     * it finishes (callback is then told, as by Util.pump) or reset() ends it. Call it on the
     * sink's server thread, as Util.pump.
     */
    public void pump(InputStream in, long max, DataSink sink, final CompletedCallback callback) {
        final Pump pump = new Pump(in, sink);
        synchronized (pumps) {
            pumps.add(pump);
        }
        Util.pump(in, max, sink, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                synchronized (pumps) {
                    pumps.remove(pump);
                }
                if (callback != null) {
                    callback.onCompleted(ex);
                }
            }
        });
    }

    /**
     * Ends every running pump: its source is closed and its connection closed (or sink ended) on
     * the sink's server thread. Emits true once all were ended, on the subscribing thread.
     */
    public Observable<Boolean> reset() {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Pump> running;
                synchronized (pumps) {
                    running = new ArrayList<>(pumps);
                    pumps.clear();
                }
                for (Pump pump : running) {
                    pump.end();
                }
                return Boolean.TRUE;
            }
        });
    }

    private static final class Pump {
        final InputStream in;
        final DataSink sink;

        Pump(InputStream in, DataSink sink) {
            this.in = in;
            this.sink = sink;
        }

        void end() {
            try {
                in.close();
            } catch (IOException ignored) {
                // already closed
            }
            Runnable close = new Runnable() {
                @Override
                public void run() {
                    if (sink instanceof AsyncHttpServerResponse && ((AsyncHttpServerResponse) sink).getSocket() != null) {
                        ((AsyncHttpServerResponse) sink).getSocket().close();
                    } else {
                        sink.end();
                    }
                }
            };
            AsyncServer server = sink.getServer();
            if (server != null) {
                server.post(close);
            } else {
                close.run();
            }
        }
    }
}
