/*
 * Pulls resource objects from an Azure service in batches: hasNext asks the service for a new
 * batch on the first call, and again when the current batch is used up and the service reports the
 * activity unfinished. next then reshapes each object to the schema. close passes on to the
 * service.
 */
package branobex.connector.azuread;

import connector.common.logging.ConnectorLogger;

import java.util.Iterator;
import java.util.Map;

import branobex.connector.AbstractObjectIterator;
import branobex.connector.azuread.services.AzureBaseService;
import branobex.connector.azuread.services.AzureServiceFunctions;
import branobex.object.ResourceObject;
import branobex.object.Schema;

public class AzureIterator extends AbstractObjectIterator<ResourceObject> {

	private Iterator<ResourceObject> _iteratorObject;
	private AzureBaseService service;

	String filter;
	Map<String, Object> options;
	private static ConnectorLogger logger = ConnectorLogger.getLogger(AzureIterator.class);

	public AzureIterator(Schema schema, AzureBaseService service,String filter, Map<String, Object> options) {
		super(schema);

		this.service = service;
		this.filter = filter;
		this.options = options;
	}

	public AzureIterator(Schema schema) {
		super(schema);
	}

	@Override
	public void close() {
		if (service!= null) {
			service.close();
		}
	}

	@Override
	public boolean hasNext() {
		// Fetch the next batch when nothing has been fetched yet or the current batch is used up
		if(_iteratorObject == null || (!service.isActivityCompleted() && !_iteratorObject.hasNext())) {
			// The schema's identity and display attributes are pushed to the service before every
			// batch request.
			service.setNativeIdentityAttr(getSchema().getIdentityAttribute());
			service.setDisplayAttribute(getSchema().getDisplayAttribute());
			try {
				logger.info(()->"Calling Service iterate ");
				_iteratorObject = service.iterate(filter, options);
			} catch(Exception e) {
				// hasNext cannot declare checked exceptions, so failures are wrapped in a
				// RuntimeException that keeps the cause.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return (_iteratorObject != null)?_iteratorObject.hasNext():false;
	}

	@Override
	public Object next() {
		Object obj = _iteratorObject.next();
		if(obj != null) {
			// Uses the service's complex attribute mapping to reshape the object to the schema.
			AzureServiceFunctions.transformROBasedOnSchema((ResourceObject)obj, service.getComplexAttrMapping(), getSchema());
		}
		// Takes the returned item out of the current batch.
		_iteratorObject.remove();
		return obj;
	}

}
