/*
 * Stores multichannel short samples interleaved in one flat array of numChannels times bufferSize
 * entries, read and written by channel and frame index.
 */
package com.talbemex.dms.imported.audioflow;

public class AudioBufferShort extends AudioBufferBase {
	private short [] buffer;
	
	public AudioBufferShort(int numChannels, int bufferSize)
	{
		super(numChannels, bufferSize);

		buffer = new short[numChannels * bufferSize];
	}

	public Object getArray()
	{
		return buffer;
	}
	public short getSample(int channel, int index)
	{
		// Samples of each frame sit side by side: with 2 channels, channel 1 of frame 3 is at
		// 2*3+1 = 7.
		return buffer[getNumChannels()*index + channel];
	}
	public void setSample(int channel, int index, short value)
	{
		buffer[getNumChannels()*index + channel] = value;
	}
}
