package com.dranenix.acmn.utils.optional.java;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class HttpUtilTest {
    private HttpServer mServer;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /login sets the session cookie; /echo answers "<cookie header>|<request body>"
        mServer.createContext("/login", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                ex.getResponseHeaders().add("Set-Cookie", "SID=s42; Path=/");
                reply(ex, "ok");
            }
        });
        mServer.createContext("/echo", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                for (int b; (b = in.read()) >= 0; ) body.write(b);
                reply(ex, ex.getRequestHeaders().getFirst("Cookie") + "|" + body.toString("UTF-8"));
            }
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void loginCookieIsSentBackWithLaterFormPosts() throws Exception {
        assertEquals("ok", HttpUtil.postStr(mBase + "/login", "account", "a b", "pwd", "x"));
        assertEquals("SID=s42|nick=%E5%BC%A0&phone=1", HttpUtil.postStr(mBase + "/echo", "nick", "张", "sex", null, "phone", "1"));
    }
}
