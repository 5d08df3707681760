package com.baidu.hi.email.store;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.exchange.webservices.data.CookieCredentials;
import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.ExchangeCredentials;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.HttpErrorException;
import microsoft.exchange.webservices.data.IFileAttachmentContentHandler;
import microsoft.exchange.webservices.data.ITraceListener;
import microsoft.exchange.webservices.data.ServiceRequestException;
import microsoft.exchange.webservices.data.Strings;
import microsoft.exchange.webservices.data.TraceFlags;

import org.apache.commons.httpclient.Cookie;

/**
 * What the mail tasks do with their EWS service beyond the served library's (1.1.5.2) own calls,
 * built from its public API: cookies go out as a Cookie header on every request (through the
 * service's credentials, which prepare each request); a refused user name or password (HTTP 401)
 * fails the request with a ServiceRequestException, as the patched library did; an attachment can
 * be streamed into a file (the library's content handler) with each chunk's size reported as it
 * is written; stop() makes the service's download in flight fail at its next chunk and its later
 * requests time out at once.
 */
final class ExchangeServiceSupport {

    /** Told the byte count of each chunk of an attachment as it is written. */
    interface DownloadProgressListener {
        void onProgress(int bytes);
    }

    private static final class State {
        volatile DownloadProgressListener listener;
        volatile boolean stopped;
    }

    private static final Map<ExchangeService, State> STATES = new WeakHashMap<>();

    private ExchangeServiceSupport() {
    }

    private static State state(ExchangeService service) {
        synchronized (STATES) {
            State state = STATES.get(service);
            if (state == null) {
                state = new State();
                STATES.put(service, state);
            }
            return state;
        }
    }

    /**
     * Sends these cookies (name=value pairs) with every request of the service; none removes the
     * header. 1.1.5.2 refuses a Cookie among the service's own headers (only "X-" names), so the
     * service's credentials add it to each request: call this after setCredentials.
     */
    static void setCookie(ExchangeService service, Cookie[] cookies) throws EWSHttpException {
        StringBuilder header = new StringBuilder();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie == null) {
                    continue;
                }
                if (header.length() > 0) {
                    header.append("; ");
                }
                header.append(cookie.getName()).append('=').append(cookie.getValue());
            }
        }
        ExchangeCredentials credentials = service.getCredentials();
        if (credentials instanceof CookieCredentials) {
            credentials = ((CookieCredentials) credentials).getCredentials();
        }
        service.setCredentials(header.length() == 0 ? credentials : new CookieCredentials(credentials, header.toString()));
    }

    /** The status line that the library's trace of a response's HTTP headers starts with. */
    private static final Pattern TRACED_STATUS = Pattern.compile("^(\\d{3}) ", Pattern.MULTILINE);

    /**
     * A request that the server answers with 401 fails with a ServiceRequestException whose cause
     * is the HttpErrorException of the 401 (isUserNameOrPasswordInvalid), as the patched library
     * reported it; 1.1.5.2 itself throws the bare HttpErrorException. Its only look at an error
     * response on the way is the trace of the response's HTTP headers, so that trace is turned on
     * for this service and read here (nothing else is traced).
     */
    static void reportRefusedLogin(ExchangeService service) {
        service.setTraceListener(new ITraceListener() {
            @Override
            public void trace(String traceType, String traceMessage) {
                Matcher status = TRACED_STATUS.matcher(traceMessage == null ? "" : traceMessage);
                if (TraceFlags.EwsResponseHttpHeaders.toString().equals(traceType) && status.find()
                        && Integer.parseInt(status.group(1)) == 401) {
                    HttpErrorException refused = new HttpErrorException("The remote server returned an error: (401)", 401);
                    ExchangeServiceSupport.<RuntimeException>rethrow(new ServiceRequestException(
                            String.format(Strings.ServiceRequestFailed, refused.getMessage()), refused));
                }
            }
        });
        service.setTraceFlags(EnumSet.of(TraceFlags.EwsResponseHttpHeaders));
        service.setTraceEnabled(true);
    }

    /** Throws e (a checked exception too) out of a method that doesn't declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Mode 2 writes the content of the attachments that the service loads next straight into the
     * file at path (appended when offset is above 0); any other mode keeps the content in memory.
     */
    static void setInterception(ExchangeService service, int mode, final String path, final int offset) {
        if (mode != 2 || path == null) {
            service.setFileAttachmentContentHandler(null);
            return;
        }
        final State state = state(service);
        service.setFileAttachmentContentHandler(new IFileAttachmentContentHandler() {
            @Override
            public OutputStream getOutputStream(String attachmentId) {
                try {
                    return new FileOutputStream(path, offset > 0) {
                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            if (state.stopped) {
                                throw new IOException("download stopped");
                            }
                            super.write(b, off, len);
                            DownloadProgressListener listener = state.listener;
                            if (listener != null) {
                                listener.onProgress(len);
                            }
                        }

                        @Override
                        public void write(int b) throws IOException {
                            write(new byte[]{(byte) b}, 0, 1);
                        }
                    };
                } catch (IOException e) {
                    throw new IllegalStateException("cannot write attachment to " + path, e);
                }
            }
        });
    }

    static void setDownloadProgressListener(ExchangeService service, DownloadProgressListener listener) {
        state(service).listener = listener;
    }

    static void stop(ExchangeService service) {
        state(service).stopped = true;
        service.setTimeout(1);
    }

    /**
     * True when the request failed because the server refused the user name or password: the
     * library reports that as an HTTP 401 somewhere in the exception's causes.
     */
    static boolean isUserNameOrPasswordInvalid(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof HttpErrorException && ((HttpErrorException) t).getHttpErrorCode() == 401) {
                return true;
            }
        }
        return false;
    }
}
