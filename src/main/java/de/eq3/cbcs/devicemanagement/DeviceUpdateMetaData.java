package de.eq3.cbcs.devicemanagement;

/**
 * Progress of a firmware update of one device: the next block to send.
 */
public class DeviceUpdateMetaData {

	private int nextBlock;

	public int getNextBlock() {
		return nextBlock;
	}

	public void setNextBlock(int nextBlock) {
		this.nextBlock = nextBlock;
	}
}
