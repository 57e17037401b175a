/*
 * Checks the web app that JerseyTest starts, through plain JAX-RS client calls. It covers the
 * alive resource, the answer cache around ItemResource.getItem, the cache admin resources, date
 * query parameters, and JSON and XML output. The items cache is emptied before each test so that
 * hits and misses do not carry over. Whether an answer came from the cache is read from the
 * invocation number in the item JSON.
 */
package com.cc.rest.jersey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cc.rest.cache.Cache;
import com.cc.rest.cache.annotations.Cacheable;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.test.JerseyTest;
import org.junit.Before;
import org.junit.Test;

/**
 * The web app's jobs, served by {@link CCRestResources} over HTTP on localhost, with the example {@link ItemResource}.
 */
public class CCRestResourcesTest extends JerseyTest {

    @Override
    protected Application configure() {
        return new CCRestResources();
    }

    @Before
    public void clearItemsCache() {
        // Goes through the admin resource, so every test also checks the reply text of the delete.
        assertEquals("Resource cache deleted!", get(target("cache/items/delete")));
    }

    private static String get(WebTarget target) {
        return target.request().get(String.class);
    }

    // a fresh answer has a new invocation number, a cached one keeps it
    private static int invocation(String itemJson) throws IOException {
        return new ObjectMapper().readTree(itemJson).get("invocation").asInt();
    }

    private String cachedItems() {
        return get(target("cache/items/list"));
    }

    @Test
    public void aliveAnswersAlive() {
        assertEquals("ALIVE", get(target("alive")));
        // No Jersey tracing header may come with the answer.
        assertNull(target("alive").request().get().getHeaderString("X-Jersey-Tracing-000"));
    }

    @Test
    public void repeatedRequestIsAnsweredFromCache() throws IOException {
        String first = get(target("items/1"));
        assertEquals(first, get(target("items/1")));
        // A different query string makes a different request URI, so this call gets a fresh answer
        // with a new invocation number.
        String otherQuery = get(target("items/1").queryParam("since", "2026-01-02"));
        assertNotEquals(invocation(first), invocation(otherQuery));
    }

    @Test
    public void errorAnswerIsNotCached() {
        // Asked twice, the 404 must come both times, so no error answer is stored and served
        // again.
        assertEquals(404, target("items/-1").request().get().getStatus());
        assertEquals(404, target("items/-1").request().get().getStatus());
    }

    @Test
    public void leastRecentlyUsedEntryIsEvicted() throws IOException {
        // getItem keeps at most 2 entries, so adding items 2 and 3 pushes out the least recently
        // used entry, item 1.
        String first = get(target("items/1"));
        get(target("items/2"));
        get(target("items/3"));
        String cached = cachedItems();
        assertFalse(cached.contains("/items/1\""));
        assertTrue(cached.contains("/items/2\"") && cached.contains("/items/3\""));
        assertNotEquals(invocation(first), invocation(get(target("items/1"))));
    }

    @Test
    public void entryExpires() throws InterruptedException, IOException {
        String first = get(target("items/1"));
        assertTrue(cachedItems().contains("/items/1\""));
        // getItem entries expire after 3, so the loop polls for up to 6000 ms until item 1 drops
        // out, rather than sleeping a fixed time.
        long end = System.currentTimeMillis() + 6000;
        while (cachedItems().contains("/items/1\"") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertFalse(cachedItems().contains("/items/1\""));
        assertNotEquals(invocation(first), invocation(get(target("items/1"))));
    }

    @Test
    public void expiryGoesOnWhileEntriesAreRead() throws Exception {
        // Registers cache properties for a new name by reusing getItem's Cacheable annotation, so
        // this cache also holds 2 entries that expire after 3.
        Cache.addMethodProperties("reads", ItemResource.class.getMethod("getItem", long.class, Date.class).getAnnotation(Cacheable.class));
        Cache.addToCache("reads", "a", "{}");
        Cache.addToCache("reads", "b", "{}");
        // Keeps reading a and b for about three seconds before c is added, which evicts one of
        // them as the limit is 2.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
            Cache.isPresent("reads", "a");
            Cache.isPresent("reads", "b");
        }
        Cache.addToCache("reads", "c", "{}");
        // c must still expire within six seconds; the reads of other entries must not hold expiry
        // back.
        for (long end = System.currentTimeMillis() + 6000; Cache.isPresent("reads", "c") && System.currentTimeMillis() < end;) {
            Thread.sleep(200);
        }
        assertFalse(Cache.isPresent("reads", "c"));
    }

    @Test
    public void cacheAdminListsAndDeletesEntries() throws IOException {
        String first = get(target("items/4"));
        // The full list groups entries by resource name, and items is the first path segment of
        // the request.
        assertTrue(get(target("cache/list")).contains("\"items\" : {"));
        String cached = cachedItems();
        // Entries are keyed by the full request URI and keep the answer JSON and its creation
        // time.
        assertTrue(cached.contains("\"" + getBaseUri() + "items/4\" : {"));
        assertTrue(cached.contains("\"id\" : 4,"));
        assertTrue(cached.contains("\"responseJSON\" : "));
        assertTrue(cached.contains("\"creationTime\" : "));

        clearItemsCache();
        assertNotEquals(invocation(first), invocation(get(target("items/4"))));
        // A resource with no cache answers 204 No Content.
        assertEquals(204, target("cache/unknown/list").request().get().getStatus());
    }

    @Test
    public void dateParameterAcceptsIsoDateTimeAndDate() throws Exception {
        String withTime = get(target("items/5").queryParam("since", "2026-01-02T10:20:30Z"));
        assertTrue(withTime.contains("\"since\" : \"2026-01-02T10:20:30Z\""));
        // A date without time is read as local midnight, so the expected text is built in the
        // JVM's default time zone with the ISO format used in answers.
        String localMidnight = ObjectMapperProvider.DATE_FORMAT_ISO8601.format(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-02"));
        assertTrue(get(target("items/5").queryParam("since", "2026-01-02")).contains("\"since\" : \"" + localMidnight + "\""));
    }

    @Test
    public void datesConvertConcurrently() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
        for (int i = 0; i < 4; i++) {
            // Each of the four threads converts its own distinct date 5000 times; any mismatch on
            // any thread fails the test.
            final String date = "202" + i + "-0" + (i + 1) + "-1" + i + "T1" + i + ":20:30Z";
            results.add(pool.submit(() -> {
                DateParameterConverter converter = new DateParameterConverter();
                for (int j = 0; j < 5000; j++) {
                    if (!date.equals(converter.toString(converter.fromString(date)))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> result : results) {
            assertTrue(result.get());
        }
        pool.shutdown();
    }

    @Test
    public void unparsableDateParameterIsRefused() {
        // Any status of 400 or more counts, since the test only needs the value to be refused.
        assertTrue(target("items/5").queryParam("since", "notadate").request().get().getStatus() >= 400);
    }

    @Test
    public void jsonAnswerIsIndentedWithoutNullFields() {
        // Checks indentation and field order; since is null here and must be left out, so
        // invocation follows name.
        assertTrue(get(target("items/6")).startsWith("{\n  \"id\" : 6,\n  \"name\" : \"item 6\",\n  \"invocation\" : "));
    }

    @Test
    public void xmlAnswerHasDeclarationAndIsoDate() {
        // A JSON entity answered as XML: the XML must carry the declaration and the same ISO date
        // form as the JSON.
        String xml = target("items").request(MediaType.APPLICATION_XML)
                .post(Entity.json("{\"id\" : 7, \"since\" : \"2026-01-02T10:20:30Z\"}"), String.class);
        assertTrue(xml.startsWith("<?xml"));
        assertTrue(xml.contains("<id>7</id>"));
        assertTrue(xml.contains("<since>2026-01-02T10:20:30Z</since>"));
    }
}
