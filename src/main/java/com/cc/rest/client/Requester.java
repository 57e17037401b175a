/*
 * Builds and sends REST calls through a staged fluent chain. request() looks up a named client
 * configuration, path and path-parameter steps append URL segments, query steps add parameters, a
 * verb method sends the call, and the response step decodes the body. One RequesterSteps object
 * implements every stage, so each step changes and returns that same instance, which holds the
 * WebTarget, the last Response and the expected media type. Every verb except get runs the error
 * check right away, while get leaves it to getResponseAsObject or getResponseAsList.
 */
package com.cc.rest.client;

import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_ERROR;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;
import com.cc.rest.jersey.JSONMapperProvider;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.cc.rest.jersey.XMLMapperProvider;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class Requester {

	/**
	 * Shared by all instances; it lets the JSON and XML mapper providers be initialized only by
	 * the first RequesterSteps built.
	 */
	private static boolean mappersInitialized = false;

	/**
	 * Each constant supplies the Accept or Content-Type sent on the wire, and the constant itself
	 * is the key ObjectMapperProvider uses to choose the mapper that reads or writes bodies.
	 */
	public enum MEDIA_TYPE {
		JSON(MediaType.APPLICATION_JSON_TYPE), XML(MediaType.APPLICATION_XML_TYPE), TEXT_HTML(MediaType.TEXT_HTML_TYPE), TEXT_PLAIN(
				MediaType.TEXT_PLAIN_TYPE), TEXT_XML(MediaType.TEXT_XML_TYPE), WILDCARD(
				MediaType.WILDCARD_TYPE), MULTIPART_FORM_DATA(
				MediaType.MULTIPART_FORM_DATA_TYPE), OCTET_STREAM(
				MediaType.APPLICATION_OCTET_STREAM_TYPE);

		private final MediaType contentType;

		private MEDIA_TYPE(MediaType contentType) {
			this.contentType = contentType;
		}

		public MediaType getContentType() {
			return this.contentType;
		}
	};

	/**
	 * Goes through the default configuration name, so it throws the same RuntimeException as the
	 * named variant if that name is not registered.
	 */
	public static PathStep request() {
		return Requester.request(ClientConfigurator.DEFAULT_CONFIGURATION_NAME);
	}

	public static PathStep request(String configurationName) {
		return new RequesterSteps(configurationName);

	}

	public static interface EndpointStep {

		PathStep endpoint(String endpointName);

	}

	/**
	 * First stage of the chain: a path must be added before query parameters or verbs can be
	 * reached.
	 */
	public static interface PathStep {

		PathParamStep path(IREST_PATH path);

		PathParamStep path(List<String> paths);

	}

	/**
	 * path can be repeated, but pathParam returns QueryParams, so once a parameter is appended
	 * only query parameters and verbs can follow.
	 */
	public static interface PathParamStep extends QueryParams {
		QueryParams pathParam(Object pathParam);

		PathParamStep path(IREST_PATH path);

	}

	public interface QueryParams extends RequestStep {

		<T> QueryParams queryParam(IPARAM queryParam, T... values);

		QueryParams queryParams(MultivaluedMap<String, String> queryParams);

	}

	public static interface RequestStep {

		DisableLogger get(MEDIA_TYPE responseType);

		DisableLogger post(Object entity) throws Exception;

		DisableLogger post(Object entity, MEDIA_TYPE requestType,
				MEDIA_TYPE responseType) throws Exception;

		DisableLogger post(MEDIA_TYPE responseType) throws Exception;

		DisableLogger put(Object entity, MEDIA_TYPE requestType,
				MEDIA_TYPE responseType) throws Exception;

		DisableLogger delete() throws Exception;

	}

	public static interface DisableLogger extends ResponseStep {

		ResponseStep disableLogger();

	}

	public static interface ResponseStep {
		<T> T getResponseAsObject(Class<T> objectType) throws Exception;

		<T> List<T> getResponseAsList(Class<T> objectType)
				throws Exception;

		Response getResponse();

		void prettyPrint() throws Exception;

		String printEverything() throws Exception;
	}

	/**
	 * Holds mutable state for a single request chain; each request() call creates a new instance.
	 */
	private static class RequesterSteps implements PathStep, PathParamStep,
			QueryParams, DisableLogger, ResponseStep {

		private ClientConfiguration currentClientConfiguration;

		private WebTarget webTarget;

		private Response serverResponse;

		/**
		 * Stays JSON until a verb overwrites it; delete never sets it, so its error check compares
		 * against JSON.
		 */
		private MEDIA_TYPE responseType = MEDIA_TYPE.JSON;

		private boolean disableLogger = false;

		/**
		 * Set by printRequest even when logging is disabled.
		 */
		private long startTime;

		/**
		 * The target starts at the configuration's base endpoint, and every later path step
		 * appends to it.
		 */
		public RequesterSteps(String configurationName) {
			initClientAndWebResource(configurationName);
			webTarget = currentClientConfiguration.getConfiguredClient().target(
					currentClientConfiguration.getTargetEndpoint());
		}

		private void initClientAndWebResource(String configurationName) {
			if (!ClientConfigurator.clientConfigurations
					.containsKey(configurationName)) {
				throw new RuntimeException("Configuration with name '"
						+ configurationName
						+ "' does not exists! Cannot perform request!");
			}
			currentClientConfiguration = ClientConfigurator.clientConfigurations
					.get(configurationName);
			if (!mappersInitialized) {
				JSONMapperProvider.init();
				XMLMapperProvider.init();
				mappersInitialized = true;
			}
		}

		/**
		 * If no mapper is registered for the expected type, for example TEXT_HTML, the error body
		 * is read as JSON instead.
		 */
		private <T> T readErrorEntity(Class<T> responseCls) throws Exception {
			if (ObjectMapperProvider.getObjectMapper(responseType) == null) {
				responseType = MEDIA_TYPE.JSON;
			}
			return readEntity(responseCls);

		}

		/**
		 * A 204 has no body, so null is returned; buffering lets printEverything or a later read
		 * see the body again.
		 */
		private <T> T readEntity(Class<T> responseCls) throws Exception {
			if (serverResponse.getStatus() == 204) {
				return null;
			}
			serverResponse.bufferEntity();
			return ObjectMapperProvider.getObjectMapper(responseType)
					.readValue(
							serverResponse
									.readEntity(InputStream.class), responseCls);
		}

		/**
		 * Unlike readEntity, this does not buffer, so the body stream can be read only once.
		 */
		private <T> List<T> readEntityAsList(Class<T> responseCls)
				throws Exception {
			if (serverResponse.getStatus() == 204) {
				return null;
			}
			return ObjectMapperProvider
					.getObjectMapper(responseType)
					.readValue(
							serverResponse
									.readEntity(InputStream.class),
							ObjectMapperProvider
									.getObjectMapper(responseType)
									.getTypeFactory()
									.constructCollectionType(List.class,
											responseCls));
		}

		/**
		 * Runs two checks. A response media type that does not match the expected one raises
		 * CCRestException with code 400 and the raw body. Any status outside 2xx raises
		 * CCRestException carrying the parsed RestError.
		 */
		private void checkForError() throws Exception {
			// a differing media type usually means an HTML error page instead of the expected payload
			if (serverResponse.getMediaType() != null
					&& !serverResponse.getMediaType().isCompatible(
							responseType.getContentType())) {
				final String rawResponse = printEverything();
				throw new CCRestException(new IREST_ERROR() {

					@Override
					public String getMessage() {
						return "Server response not in desired media type. Maybe server returned http error page!";
					}

					@Override
					public String getDeveloperMessage() {
						return rawResponse;
					}

					@Override
					public String getCode() {
						return String.valueOf(HttpStatus.BAD_REQUEST.value());
					}
				});
			}
			// The status is tested as text: 404 becomes "404", which does not start with "2", so
			// it is treated as an error; 201 passes.
			if (!String.valueOf(serverResponse.getStatus()).startsWith("2")
					&& serverResponse.getStatus() != 204) {
				// Buffering is needed because the body is printed as a String here and then parsed
				// again as a RestError.
				serverResponse.bufferEntity();
				System.out.println(serverResponse.readEntity(String.class));
				System.out.println("========ERROR JSON=======");
				throw new CCRestException(readErrorEntity(RestError.class));
			}
		}

		@Override
		public <T> List<T> getResponseAsList(Class<T> objectType)
				throws Exception {
			checkForError();
			return readEntityAsList(objectType);
		}

		@Override
		public <T> T getResponseAsObject(Class<T> objectType) throws Exception {
			// List targets are rejected because readEntity cannot build a typed collection;
			// getResponseAsList handles that case.
			if (List.class.isAssignableFrom(objectType)) {
				throw new CCRestException(
						new RestError(
								HttpStatus.BAD_REQUEST,
								"noListAllowed",
								"For getting list of objects use getResponseList method!",
								"For getting list of objects use getResponseList method!",
								"", null));
			}

			checkForError();
			// String results return the raw body and bypass the object mapper.
			if (String.class.isAssignableFrom(objectType)) {
				return (T) serverResponse.readEntity(String.class);
			}
			return readEntity(objectType);
		}

		@Override
		public Response getResponse() {
			return serverResponse;
		}

		/**
		 * Reads the body as a generic Object and writes it back out with the pretty printer of the
		 * mapper for the response type.
		 */
		@Override
		public void prettyPrint() throws JsonGenerationException,
				JsonMappingException, IOException {
			System.out
					.println(ObjectMapperProvider
							.getObjectMapper(responseType)
							.writerWithDefaultPrettyPrinter()
							.writeValueAsString(
									serverResponse.readEntity(Object.class)));

		}

		@Override
		public String printEverything() throws JsonGenerationException,
				JsonMappingException, IOException {

			// Buffering keeps the body readable after this method, since checkForError calls it
			// before throwing.
			serverResponse.bufferEntity();
			String rawResponse = serverResponse
					.readEntity(String.class);
			System.out.println(rawResponse);
			return rawResponse;
		}

		@Override
		public ResponseStep disableLogger() {
			disableLogger = true;
			return this;
		}

		private void printRequest(String string) {
			if (!disableLogger) {
				System.out.println("======= " + string + " "
						+ webTarget.getUri());
			}
			startTime = System.currentTimeMillis();
		}

		private void printTotalRequestTime() {
			if (!disableLogger) {
				long endTime = System.currentTimeMillis();
				// Milliseconds become seconds; for example, 1534 ms prints as 1.534 seconds.
				System.out.println("Total request time: "
						+ ((endTime - startTime) / 1000.0) + " seconds");
			}
		}

		@Override
		public DisableLogger get(MEDIA_TYPE responseType) {
			printRequest("GET");
			this.responseType = responseType;
			this.serverResponse = webTarget.request(
					responseType.getContentType()).get();
			printTotalRequestTime();
			return this;
		}

		@Override
		public DisableLogger post(Object entity) throws Exception {
			printRequest("POST");
			responseType = MEDIA_TYPE.JSON;
			this.serverResponse = webTarget.request(
					responseType.getContentType()).post(
					Entity.entity(entity, responseType.getContentType()));
			printTotalRequestTime();
			checkForError();
			return this;
		}

		@Override
		public DisableLogger post(Object entity, MEDIA_TYPE requestType,
				MEDIA_TYPE responseType) throws Exception {
			printRequest("POST");
			this.responseType = responseType;
			// The entity is serialized by the mapper for requestType and sent as a String, so that
			// mapper decides the body format rather than the client's providers.
			String entityAsString = ObjectMapperProvider
					.getObjectMapper(requestType).writeValueAsString(entity);
			this.serverResponse = webTarget.request(
					responseType.getContentType()).post(
					Entity.entity(entityAsString, requestType.getContentType()));
			printTotalRequestTime();
			checkForError();
			return this;
		}
		
		@Override
		public DisableLogger post(MEDIA_TYPE responseType) throws Exception {
			printRequest("POST");
			this.responseType = responseType;
			// Sends a POST with a null entity, so no request body is written.
			this.serverResponse = webTarget.request(
					responseType.getContentType()).post(null);
			printTotalRequestTime();
			checkForError();
			return this;
		}

		@Override
		public DisableLogger put(Object entity, MEDIA_TYPE requestType,
				MEDIA_TYPE responseType) throws Exception {
			printRequest("PUT");
			this.responseType = responseType;
			String entityAsString = ObjectMapperProvider
					.getObjectMapper(requestType).writeValueAsString(entity);
			this.serverResponse = webTarget.request(
					responseType.getContentType()).put(
					Entity.entity(entityAsString, requestType.getContentType()));
			printTotalRequestTime();
			checkForError();
			return this;
		}

		@Override
		public DisableLogger delete() throws Exception {
			printRequest("DELETE");
			// No Accept type is given, and responseType keeps its previous value, which is the
			// JSON default on a new chain.
			this.serverResponse = webTarget.request().delete();
			printTotalRequestTime();
			checkForError();
			return this;
		}

		@Override
		public <T> QueryParams queryParam(IPARAM queryParam, T... values) {

			// Null values are skipped. If values is null or empty, no parameter is added at all.
			List<String> valuesAsString = new ArrayList<>();
			if (values != null && values.length > 0) {
				for (T value : values) {
					if (value != null) {
						if (Date.class.isAssignableFrom(value.getClass())) {
							// The JSON mapper's date format is cloned because DateFormat keeps
							// mutable state, so query dates use the same format the mapper uses
							// for JSON.
							valuesAsString
									.add(((DateFormat) ObjectMapperProvider
											.getObjectMapper(MEDIA_TYPE.JSON)
											.getSerializationConfig()
											.getDateFormat().clone())
											.format((Date) value));
						} else {
							valuesAsString.add(String.valueOf(value));
						}
					}
				}
				// WebTarget methods return a new target, so the field must be reassigned or the
				// parameter would be lost.
				webTarget = webTarget.queryParam(queryParam.getStringValue(),
						valuesAsString.toArray());
			}
			return this;

		}

		@Override
		public QueryParams queryParams(MultivaluedMap<String, String> queryParams) {
			if (queryParams != null && !queryParams.isEmpty()) {
				for (Map.Entry<String, List<String>> queryParam : queryParams
						.entrySet()) {
					// Each value becomes its own parameter, so key k with values a and b gives
					// ?k=a&k=b.
					for (String paramValue : queryParam.getValue()) {
						webTarget = webTarget.queryParam(queryParam.getKey(),
								paramValue);
					}

				}

			}
			return this;
		}

		@Override
		public QueryParams pathParam(Object pathParam) {
			// The value goes through String.valueOf, so a null parameter becomes the segment
			// "null".
			this.webTarget = webTarget.path(String.valueOf(pathParam));
			return this;
		}

		@Override
		public PathParamStep path(IREST_PATH path) {
			this.webTarget = webTarget.path(path.getPath());

			return this;
		}

		@Override
		public PathParamStep path(List<String> paths) {
			if (paths != null && !paths.isEmpty()) {
				// Segments are appended in list order; a null or empty list leaves the target
				// unchanged.
				for (int i = 0; i < paths.size(); i++) {
					webTarget = webTarget.path(paths.get(i));
				}
			}
			return this;
		}

	}

}
