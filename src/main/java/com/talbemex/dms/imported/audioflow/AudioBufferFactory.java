package com.talbemex.dms.imported.audioflow;

/**
 * Makes the buffers an AudioFlow starts with.
 */
public interface AudioBufferFactory {
	AudioBufferBase newInstance();
}
