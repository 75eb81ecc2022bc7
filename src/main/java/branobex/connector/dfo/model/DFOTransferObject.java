/*
 * Turns one DFO HTTP call into a single result object: for a successful call, a list of row maps
 * plus the paging link and context; for a failed call, an error map and message. It also carries
 * the HTTP code and an optional string payload. The constructor is private, so instances come from
 * the static factories. buildTransferObjectFromResponse parses a response map, and
 * buildWithPayload only wraps request data. addValue and addAll append rows and create the list
 * when needed. Any exception raised while parsing a response is rethrown as ConnectorException.
 */
package branobex.connector.dfo.model;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.connector.ConnectorException;
import branobex.connector.dynamics365.D365ExceptionBucket;

public class DFOTransferObject
{
	private static final ConnectorLogger LOGGER = ConnectorLogger.getLogger(DFOTransferObject.class);
	public static final String DFO_QUERY_RESPONSE_VALUE = "value";
	public static final String DFO_QUERY_RESPONSE_ERROR = "error";
	public static final String DFO_QUERY_RESPONSE_INNER_ERROR = "innererror";
	public static final String DFO_QUERY_RESPONSE_INNER_CAUSE = "message";
	public static final String DFO_QUERY_RESPONSE_NEXT_LINK = "@odata.nextLink";
	public static final String DFO_QUERY_RESPONSE_CONTEXT = "@odata.context";

	private boolean isSuccessful;
	private List<Map<String, Object>> values;
	private String context;
	private String nextLink;
	private Map<String, Object> errorMap;
	private String errorString;
	private int httpResponseCode;
	private Map<String, String> payload;
	
	/**
	 * The defaults make a fresh object read as an unsuccessful call with code 200, no rows, no
	 * error map and empty strings until the setters or a factory fill it in.
	 */
	private DFOTransferObject()
	{
		isSuccessful = false;
		values = null;
		context = "";
		nextLink = "";
		errorMap = null;
		errorString = "";
		httpResponseCode = 200;
		payload = null;
	}

	public List<Map<String, Object>> getValues()
	{
		return values;
	}

	public void setValues(List<Map<String, Object>> response)
	{
		values = response;
	}

	public void addValue(Map<String, Object> value)
	{
		// A list that Util.isEmpty treats as empty is replaced by a new ArrayList, so an empty
		// list passed earlier to setValues is not the list that receives the row.
		if (Util.isEmpty(values))
		{
			values = new ArrayList<Map<String, Object>>();
		}

		// Empty rows are skipped, so values can end up created but still empty.
		if (!Util.isEmpty(value))
		{
			values.add(value);
		}
	}

	public void addAll(List<Map<String, Object>> valuesToAdd)
	{
		if (Util.isEmpty(values))
		{
			values = new ArrayList<Map<String, Object>>();
		}

		if (!Util.isEmpty(valuesToAdd))
		{
			values.addAll(valuesToAdd);
		}
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public String getNextLink()
	{
		return nextLink;
	}

	public void setNextLink(String nextLink)
	{
		this.nextLink = nextLink;
	}

	public Map<String, Object> getErrorMap()
	{
		return errorMap;
	}

	public void setErrorMap(Map<String, Object> error)
	{
		this.errorMap = error;
	}

	public boolean isSuccessful()
	{
		return isSuccessful;
	}

	public void setSuccessful(boolean isSuccessful)
	{
		this.isSuccessful = isSuccessful;
	}

	public String getErrorString()
	{
		return errorString;
	}

	public void setErrorString(String errorString)
	{
		this.errorString = errorString;
	}

	public int getHttpResponseCode()
	{
		return httpResponseCode;
	}

	public void setHttpResponseCode(int httpResponseCode)
	{
		this.httpResponseCode = httpResponseCode;
	}

	/**
	 * The default empty nextLink reads as no further page, and so does a response with no next
	 * link.
	 */
	public boolean hasNextLink()
	{
		return Util.isNotNullOrEmpty(nextLink);
	}

	public void clearValues()
	{
		// The list is emptied in place, so anyone holding the list from getValues sees it empty
		// too; a null list stays null.
		if (!Util.isEmpty(values))
		{
			values.clear();
		}
	}

	public Map<String, String> getPayload()
	{
		return payload;
	}

	public void setPayload(Map<String, String> payload)
	{
		this.payload = payload;
	}

	public static DFOTransferObject getEmptyTransferObject()
	{
		LOGGER.debug(() -> "Creating new empty instance of DFOTransferObject");
		return new DFOTransferObject();
	}

	public static DFOTransferObject buildWithPayload(Map<String, String> payload)
	{
		DFOTransferObject transferObject = DFOTransferObject.getEmptyTransferObject();
		transferObject.setPayload(payload);
		return transferObject;
	}

	/**
	 * The isSuccessful flag, not httpResponseCode, picks the branch. A successful call with an
	 * empty response map yields null values and empty strings.
	 */
	public static DFOTransferObject buildTransferObjectFromResponse(final Map<?, ?> responseMap,
			final int httpResponseCode, final boolean isSuccessful) throws ConnectorException
	{
		DFOTransferObject dfoTransferObject = null;

		try
		{
			List<Map<String, Object>> values = null;
			String context = "";
			String nextLink = "";
			Map<String, Object> errorMap = null;
			String errorString = "";

			if (isSuccessful && !Util.isEmpty(responseMap))
			{
				// A non-null "value" entry marks a collection response. nextLink and context are
				// read only inside this branch, so a single-entity response never carries paging
				// data.
				if (checkKeyAndValuePresentInResponse(responseMap, DFO_QUERY_RESPONSE_VALUE))
				{
					LOGGER.debug(() -> "Received: value in the HTTP response. Adding values in the response to the list");
					values = getValueListFromResponse(responseMap);

					if (checkKeyAndValuePresentInResponse(responseMap, DFO_QUERY_RESPONSE_NEXT_LINK))
					{
						LOGGER.debug(() -> "Received: @odata.nextLink in the HTTP response");
						nextLink = getStringAttribute(responseMap, DFO_QUERY_RESPONSE_NEXT_LINK);
					}

					if (checkKeyAndValuePresentInResponse(responseMap, DFO_QUERY_RESPONSE_CONTEXT))
					{
						LOGGER.debug(() -> "Received: @odata.context in the HTTP response");
						context = getStringAttribute(responseMap, DFO_QUERY_RESPONSE_CONTEXT);
					}
				}
				else
				{
					// Response from Single row dataEntity
					LOGGER.debug(
							() -> "Received Single DataEntity Response, adding the singular entry to values list");
					// Otherwise the whole map is treated as one row; for example {"Id":1} becomes
					// values [{"Id":1}].
					values = new ArrayList<Map<String, Object>>();
					values.add(Util.otom(responseMap));
				}
			}

			else if (!isSuccessful)
			{
				// The error entry can be a nested object or a plain string, and the two are
				// handled separately below.
				if (!Util.isEmpty(responseMap) && checkKeyAndValuePresentInResponse(responseMap,
						DFO_QUERY_RESPONSE_ERROR))
				{
					LOGGER.debug(() -> "Received: error in the HTTP response");
					Object errorObject = getErrorFromResponse(responseMap);

					if (errorObject instanceof Map<?, ?>)
					{
						LOGGER.debug(() -> "Error received in the response is of type: Map");

						// The message comes from error.innererror.message; for example
						// {"error":{"innererror":{"message":"X"}}} gives errorString "X" and keeps
						// the whole error object as errorMap.
						if (!Util.isEmpty(Util.otom(responseMap.get(DFO_QUERY_RESPONSE_ERROR))))
						{
							errorMap = Util.otom(responseMap.get(DFO_QUERY_RESPONSE_ERROR));
							errorString = getInnerErrorMessage(errorMap);
						}
					}
					else if (errorObject instanceof String)
					{
						LOGGER.debug(() -> "Error received in the response is of type: String");
						errorString = Util.otos(responseMap.get(DFO_QUERY_RESPONSE_ERROR));
					}
				}

				// When no message was found, such as with no error entry or an error map without
				// innererror, a generic text for the HTTP code is used, so a failed result always
				// gets that fallback attempt.
				if (Util.isNullOrEmpty(errorString))
				{
					errorString = D365ExceptionBucket.getHTTPErrorCodeMessage(httpResponseCode);
				}
			}
			// Failed results are built too, with null values and empty nextLink and context.
			dfoTransferObject = DFOTransferObject.getEmptyTransferObject();
			dfoTransferObject.setValues(values);
			dfoTransferObject.setNextLink(nextLink);
			dfoTransferObject.setContext(context);
			dfoTransferObject.setErrorMap(errorMap);
			dfoTransferObject.setErrorString(errorString);
			dfoTransferObject.setHttpResponseCode(httpResponseCode);
			dfoTransferObject.setSuccessful(isSuccessful);
		}
		catch (Exception e)
		{
			// This also wraps a ClassCastException thrown when the "value" entry is not a list.
			throw new ConnectorException("Error occurred while generating the Transfer Object", e);
		}
		return dfoTransferObject;
	}

	private static boolean checkKeyAndValuePresentInResponse(final Map<?, ?> responseMap, final String key)
	{
		// A key that is present but mapped to null counts as absent.
		return !Util.isEmpty(responseMap) && responseMap.containsKey(key) && null != responseMap.get(key);
	}

	private static String getInnerErrorMessage(final Map<String, Object> errorMap)
	{
		String innerError = "";
		// A missing or empty innererror leaves the message as an empty string, which triggers the
		// HTTP-code fallback in the caller.
		Map<String, Object> innerErrorDetails = Util.otom(errorMap.get(DFOTransferObject.DFO_QUERY_RESPONSE_INNER_ERROR));

		if (!Util.isEmpty(innerErrorDetails))
		{
			innerError = Util.otos(innerErrorDetails.get(DFO_QUERY_RESPONSE_INNER_CAUSE));
		}
		return innerError;
	}

	private static Object getErrorFromResponse(final Map<?, ?> responseMap)
	{
		return responseMap.get(DFO_QUERY_RESPONSE_ERROR);
	}

	private static String getStringAttribute(final Map<?, ?> responseMap, final String attributeName)
	{
		return Util.otos(responseMap.get(attributeName));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> getValueListFromResponse(final Map<?, ?> responseMap)
	{
		List<Map<String, Object>> values = null;
		// Unchecked cast: a non-list "value" fails here. An empty list returns null values rather
		// than an empty list.
		List<Object> valueList = (List<Object>) responseMap.get(DFO_QUERY_RESPONSE_VALUE);

		if (!Util.isEmpty(valueList))
		{
			values = new ArrayList<Map<String, Object>>();

			for (Object ol : valueList)
			{
				// Each element is converted with Util.otom before it is added as a row.
				values.add(Util.otom(ol));
			}
		}
		return values;
	}
}
