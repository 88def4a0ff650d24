/*
 * Checked exception naming an adapter that could not be configured by a type string and an adapter
 * number, optionally wrapping the underlying cause; it carries no message text.
 */
package de.eq3.cbcs.server.local;

public class AdapterConfigurationException extends Exception {

	private static final long serialVersionUID = -5744846234693123294L;

    private String type;
    private int AdapterNumber;
    
    public AdapterConfigurationException(String type, int adapterNumber) {
    	super();
    	this.type = type;
		AdapterNumber = adapterNumber;
    }

    public AdapterConfigurationException(String type, int adapterNumber, Throwable cause) {
    	super(cause);
    	this.type = type;
		AdapterNumber = adapterNumber;
    }
    
	public String getType() {
		return type;
	}

	public int getAdapterNumber() {
		return AdapterNumber;
	}

    
}
