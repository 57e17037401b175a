/*
 * Example client. The two enums give the toolkit the API's paths and query parameter names, and
 * main configures the default client, fetches item 1 as JSON and prints it. It needs the web app
 * running at the endpoint given in main.
 */
package com.cc.rest.jersey;

import com.cc.rest.client.ClientConfigurator;
import com.cc.rest.client.Requester;
import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.jersey.ItemResource.Item;

/**
 * Example client: reads {@code items/1} from the web app that {@code mvn jetty:run} starts.
 */
public class ItemClientExample {

    public enum ItemPath implements IREST_PATH {
        /**
         * ERROR is appended after ITEMS to reach items/error.
         */
        ITEMS("items"), ERROR("error");

        private final String path;

        private ItemPath(String path) {
            this.path = path;
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    public enum ItemParam implements IPARAM {
        /**
         * Query parameter names sent for getItem's since and for the error resource's html flag.
         */
        SINCE("since"), HTML("html");

        private final String name;

        private ItemParam(String name) {
            this.name = name;
        }

        @Override
        public String getStringValue() {
            return name;
        }
    }

    public static void main(String[] args) throws Exception {
        ClientConfigurator.configure().targetEndpoint("http://localhost:8080/resources").readTimeout(10).noSSL().disableLogger().complete();
        Item item = Requester.request().path(ItemPath.ITEMS).pathParam(1).get(Requester.MEDIA_TYPE.JSON).getResponseAsObject(Item.class);
        System.out.println("item " + item.id + ": " + item.name + " (invocation " + item.invocation + ")");
    }
}
