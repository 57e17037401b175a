/*
 * Example JAX-RS resource used by the tests, serving items under the items path. Each Item made
 * with the full constructor takes the next number from a shared counter, so tests can tell a fresh
 * answer from a cached one. getItem is the only cached method here, holding 2 entries that expire
 * after 3. The error resource gives either a RestError body with status 400 or an HTML page.
 */
package com.cc.rest.jersey;

import com.cc.rest.cache.annotations.Cacheable;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Example resource, as a user of the toolkit writes it: {@code GET items/{id}} is cached by the toolkit.
 */
@Path("items")
@Produces(MediaType.APPLICATION_JSON)
public class ItemResource {

    /**
     * Static so the count is shared across resource instances, and atomic because requests run on
     * several threads.
     */
    private static final AtomicInteger invocations = new AtomicInteger();

    public static class Item {
        public long id;
        public String name;
        public Date since;
        // how often a method was really invoked when this answer was made: a cached answer keeps its number
        public int invocation;

        /**
         * Used when an item is read from JSON or XML; it does not count an invocation.
         */
        public Item() {
        }

        public Item(long id, String name, Date since) {
            this.id = id;
            this.name = name;
            this.since = since;
            this.invocation = invocations.incrementAndGet();
        }
    }

    @GET
    @Path("{id}")
    @Cacheable(maxEntries = 2, idName = "id", entryExpiresAfter = 3)
    public Item getItem(@PathParam("id") long id, @QueryParam("since") Date since) {
        if (id < 0) {
            // Negative ids answer 404, which the tests use to check that error answers are not
            // cached.
            throw new NotFoundException();
        }
        return new Item(id, "item " + id, since);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    public List<Item> listItems(@QueryParam("name") List<String> names) {
        List<Item> items = new ArrayList<Item>();
        for (String name : names) {
            // Ids count from 1 in the order of the name values.
            items.add(new Item(items.size() + 1, name, null));
        }
        return items;
    }

    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Item createItem(Item item) {
        // A POST without a body gives a null entity, which is answered with a new item.
        return item != null ? item : new Item(0, "new item", null);
    }

    @PUT
    @Path("{id}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Item updateItem(@PathParam("id") long id, Item item) {
        item.id = id;
        return item;
    }

    @DELETE
    @Path("{id}")
    public void deleteItem(@PathParam("id") long id) {
    }

    /**
     * An error answer: a {@link RestError} as JSON or XML, or an HTML error page.
     */
    @GET
    @Path("error")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response error(@QueryParam("html") boolean html) {
        if (html) {
            // The page is sent as text/html, a type not listed in Produces, so the client sees an
            // answer in another media type.
            return Response.serverError().type(MediaType.TEXT_HTML).entity("<html><body>Server error</body></html>").build();
        }
        return Response.status(HttpStatus.BAD_REQUEST.value())
                .entity(new RestError(HttpStatus.BAD_REQUEST, "ITEM_ERROR", "Item error", "No such item", null, null)).build();
    }
}
