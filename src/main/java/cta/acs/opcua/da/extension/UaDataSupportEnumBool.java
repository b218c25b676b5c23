package cta.acs.opcua.da.extension;

import alma.ACSErr.CompletionHolder;
import alma.acs.exceptions.AcsJException;

import org.omg.CORBA.portable.IDLEntity;

/**
 * <UaDataSupport>Enum class supporting here is based on the boolean type
 * data-access mechanism:'Boolean->Status(word/int)'.
 * 
 * Definition:
 * <pre>
 * void set<XXX>(<Enum>);
 * <Enum> get<XXX>();
 * attribute <Enum> <XXX>_Status; //readonly
 * </pre>
 * 
 * Instantiation:
 * <pre>
 * uaSupport = new UaDataSupportEnumBool(<Enum>.class, serverURI, "ns=2;s="+uaTag);
 * </pre>
 * 
 * Note: Can NOT use Enum folder directly!! (Boolean->int->dropped!)
 * 
 * 
 */
public class UaDataSupportEnumBool extends AbstractDataSupportEnum {
	public UaDataSupportEnumBool(final Class<? extends IDLEntity> clazz, final String serverURI, final String nodeIdRef)
			throws IllegalArgumentException {
		super(clazz, serverURI, nodeIdRef);
	}

	@Override
	public Object get(CompletionHolder completionHolder) throws AcsJException {
		Object value = super.get(completionHolder);
		try {
			// Transform boolean to int -> to Enum. Null is passed through as null.
			return value == null ? value : fromInt(((Boolean) value) ? 1 : 0);
		} catch (Exception e) {
			throw generateDefaultAcsException("Get failed: " + e.getMessage(),
					completionHolder);
		}
	}

	@Override
	public void set(Object instance, CompletionHolder completionHolder)
			throws AcsJException {
		try {
			// Transform Enum to int -> to boolean
			super.set(toInt(instance) == 1, completionHolder);
		} catch (Exception e) {
			throw generateDefaultAcsException("Set failed: " + e.getMessage(),
					completionHolder);
		}
	}
}
