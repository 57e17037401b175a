/*
 * Runs the client library against the example web app that JerseyTest starts. Before each test,
 * the default configuration is rebuilt to point at the test server's base URI, with read timeout
 * 5, no SSL and logging off. Tests that need other settings configure again before calling
 * Requester. Each request is built as a chain: request, path, parameters, then an HTTP method with
 * media types. The chain ends in a response step that gives an object or a list, or throws
 * CCRestException carrying a RestError.
 */
package com.cc.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cc.rest.client.Requester.MEDIA_TYPE;
import com.cc.rest.error.CCRestException;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;
import com.cc.rest.jersey.CCRestResources;
import com.cc.rest.jersey.ItemClientExample.ItemParam;
import com.cc.rest.jersey.ItemClientExample.ItemPath;
import com.cc.rest.jersey.ItemResource.Item;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ws.rs.core.Application;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.test.JerseyTest;
import org.junit.Before;
import org.junit.Test;

/**
 * The client library's jobs: {@link ClientConfigurator} and {@link Requester} against the web app served over HTTP on localhost.
 */
public class RequesterTest extends JerseyTest {

    @Override
    protected Application configure() {
        return new CCRestResources();
    }

    @Before
    public void configureDefaultClient() throws Exception {
        // Registering the default configuration again before every test restores settings that an
        // earlier test may have replaced, such as its logger.
        ClientConfigurator.configure().targetEndpoint(getBaseUri().toString()).readTimeout(5).noSSL().disableLogger().complete();
    }

    private static Item getItem(String configurationName, long id) throws Exception {
        // Fetches items/{id} as JSON through the named configuration and maps the body to Item.
        return Requester.request(configurationName).path(ItemPath.ITEMS).pathParam(id).get(MEDIA_TYPE.JSON).getResponseAsObject(Item.class);
    }

    /**
     * Returns the CCRestException that the call throws; any other exception propagates. A call
     * that returns normally fails the test, so the null after fail is never returned.
     */
    private static CCRestException thrownBy(Callable<?> request) throws Exception {
        try {
            request.call();
        } catch (CCRestException e) {
            return e;
        }
        fail("no CCRestException");
        return null;
    }

    @Test
    public void plainClientWithDefaultLoggerGetsItem() throws Exception {
        // Configures without disableLogger, so the request runs with the library's default
        // logging; only the answer is checked.
        ClientConfigurator.configure().targetEndpoint(getBaseUri().toString()).readTimeout(5).noSSL().complete();
        Item item = Requester.request().path(ItemPath.ITEMS).pathParam(10).get(MEDIA_TYPE.JSON).getResponseAsObject(Item.class);
        assertEquals(10, item.id);
        assertEquals("item 10", item.name);
    }

    @Test
    public void registeredLoggerReceivesRequestLog() throws Exception {
        final StringBuilder logged = new StringBuilder();
        Logger logger = Logger.getLogger("caller");
        // Collects each log record's message so the test can search for the request line that the
        // library logs.
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.append(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ClientConfigurator.configure().targetEndpoint(getBaseUri().toString()).readTimeout(5).noSSL().registerLogger(logger).complete();
        getItem(ClientConfigurator.DEFAULT_CONFIGURATION_NAME, 11);
        // getBaseUri ends with a slash, so the expected text is GET, a space, the base URI, then
        // items/11.
        assertTrue(logged.toString().contains("GET " + getBaseUri() + "items/11"));
    }

    @Test
    public void namedConfigurations() throws Exception {
        // This configuration's endpoint already ends in items, so the path list only adds the id
        // 12.
        ClientConfigurator.configure("other").targetEndpoint(getBaseUri() + "items").readTimeout(5).noSSL().disableLogger().complete();
        assertEquals("item 12", Requester.request("other").path(Arrays.asList("12")).get(MEDIA_TYPE.JSON).getResponseAsObject(Item.class).name);
        try {
            // The default name is kept for configure() without a name; passing it explicitly must
            // be refused.
            ClientConfigurator.configure(ClientConfigurator.DEFAULT_CONFIGURATION_NAME);
            fail("default name accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Cannot use this configuration name!"));
        }
        try {
            // A name that was never configured fails when the request is made, with a
            // RuntimeException.
            Requester.request("unknown");
            fail("unknown configuration accepted");
        } catch (RuntimeException e) {
            assertEquals("Configuration with name 'unknown' does not exists! Cannot perform request!", e.getMessage());
        }
    }

    @Test
    public void dateQueryParameterArrivesAsSameInstant() throws Exception {
        // The instant has whole seconds, matching the second-precision ISO form used in answers,
        // so after the trip out as a query parameter and back in JSON it can compare equal.
        Date since = new Date(1767349230000L); // 2026-01-02T10:20:30Z
        Item item = Requester.request().path(ItemPath.ITEMS).pathParam(13).queryParam(ItemParam.SINCE, since)
                .get(MEDIA_TYPE.JSON).getResponseAsObject(Item.class);
        assertEquals(since, item.since);
    }

    @Test
    public void queryParamsAndListAnswer() throws Exception {
        // Two values under one key become a repeated name query parameter, which listItems turns
        // into two items in the same order.
        MultivaluedMap<String, String> names = new MultivaluedHashMap<String, String>();
        names.add("name", "a");
        names.add("name", "b");
        List<Item> items = Requester.request().path(Arrays.asList("items")).queryParams(names).get(MEDIA_TYPE.JSON).getResponseAsList(Item.class);
        assertEquals(2, items.size());
        assertEquals("b", items.get(1).name);
    }

    @Test
    public void postPutAndDelete() throws Exception {
        Item item = new Item(0, "posted", null);
        // createItem echoes the posted item, so the name comes back unchanged.
        assertEquals("posted", Requester.request().path(ItemPath.ITEMS).post(item).getResponseAsObject(Item.class).name);

        item.since = new Date(1767349230000L);

        // Sent as JSON and answered as XML: the date must survive the XML round trip.
        Item asXml = Requester.request().path(ItemPath.ITEMS).post(item, MEDIA_TYPE.JSON, MEDIA_TYPE.XML).getResponseAsObject(Item.class);
        assertEquals(item.since, asXml.since);
        // Reading the XML answer as String gives the raw body, which starts with the XML
        // declaration.
        assertTrue(Requester.request().path(ItemPath.ITEMS).post(item, MEDIA_TYPE.XML, MEDIA_TYPE.XML).getResponseAsObject(String.class)
                .startsWith("<?xml"));

        // updateItem overwrites the id with the path value, so 14 comes back whatever the entity
        // held.
        Item put = Requester.request().path(ItemPath.ITEMS).pathParam(14).put(item, MEDIA_TYPE.JSON, MEDIA_TYPE.JSON).getResponseAsObject(Item.class);
        assertEquals(14, put.id);

        // deleteItem returns nothing, and the test expects reading the empty answer as an object
        // to give null.
        assertNull(Requester.request().path(ItemPath.ITEMS).pathParam(14).delete().getResponseAsObject(Item.class));
    }

    @Test
    public void postWithoutEntityReadsXmlAnswer() throws Exception {
        // post with only a media type sends no entity, so createItem builds a new item, answered
        // here as XML.
        Item item = Requester.request().path(ItemPath.ITEMS).post(MEDIA_TYPE.XML).getResponseAsObject(Item.class);
        assertEquals("new item", item.name);
    }

    @Test
    public void answerPrintedAsReceivedAndPretty() throws Exception {
        Requester.ResponseStep response = Requester.request().path(ItemPath.ITEMS).pathParam(15).get(MEDIA_TYPE.JSON).disableLogger();
        assertEquals(200, response.getResponse().getStatus());
        // printEverything returns the body indented, as the spaced name field shows.
        assertTrue(response.printEverything().contains("\"name\" : \"item 15\""));

        // prettyPrint writes to System.out, so the stream is swapped for a buffer and restored in
        // finally, even if the request fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Requester.request().path(ItemPath.ITEMS).pathParam(15).get(MEDIA_TYPE.JSON).disableLogger().prettyPrint();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("\"name\" : \"item 15\""));
    }

    @Test
    public void errorAnswerThrowsItsRestError() throws Exception {
        // The error body must be read into a RestError whether the server answers in JSON or in
        // XML.
        for (MEDIA_TYPE type : new MEDIA_TYPE[] {MEDIA_TYPE.JSON, MEDIA_TYPE.XML}) {
            RestError error = thrownBy(() -> Requester.request().path(ItemPath.ITEMS).path(ItemPath.ERROR).get(type)
                    .getResponseAsObject(Item.class)).getRestError();
            assertEquals("ITEM_ERROR", error.getCode());
            assertEquals("Item error", error.getMessage());
            assertEquals("No such item", error.getDeveloperMessage());
        }
    }

    @Test
    public void answerInOtherMediaTypeThrowsWithRawBody() throws Exception {
        // When the answer is not in the requested media type, the client builds the RestError
        // itself: BAD_REQUEST, code 400, and the raw body as developer message.
        RestError error = thrownBy(() -> Requester.request().path(ItemPath.ITEMS).path(ItemPath.ERROR).queryParam(ItemParam.HTML, true)
                .get(MEDIA_TYPE.JSON).getResponseAsObject(Item.class)).getRestError();
        assertEquals(HttpStatus.BAD_REQUEST, error.getStatus());
        assertEquals("400", error.getCode());
        assertEquals("<html><body>Server error</body></html>", error.getDeveloperMessage());
    }

    @Test
    public void listTypeIsRefusedAsObject() throws Exception {
        // A raw List class passed to getResponseAsObject is refused with the code noListAllowed;
        // lists go through getResponseAsList.
        assertEquals("noListAllowed", thrownBy(() -> Requester.request().path(ItemPath.ITEMS).get(MEDIA_TYPE.JSON)
                .getResponseAsObject(List.class)).getRestError().getCode());
    }
}
