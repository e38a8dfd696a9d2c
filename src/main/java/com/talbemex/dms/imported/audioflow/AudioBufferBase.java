package com.talbemex.dms.imported.audioflow;

/**
 * A buffer of interleaved audio samples handed between an AudioFlow producer and consumer.
 */
public abstract class AudioBufferBase {
	private int numChannels;
	private int bufferSize;
	private int numSamples;

	public AudioBufferBase(int numChannels, int bufferSize)
	{
		this.numChannels = numChannels;
		this.bufferSize = bufferSize;
	}

	public int getNumChannels()
	{
		return numChannels;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	// Number of samples per channel currently held
	public int getNumSamples()
	{
		return numSamples;
	}

	public void setNumSamples(int numSamples)
	{
		this.numSamples = numSamples;
	}

	public abstract Object getArray();
}
