/*
 * Decodes a 40-byte little-endian stream-format block into a plain holder of video and audio
 * parameters. The static factory walks the bytes in a fixed order through a ByteBuffer, skips the
 * reserved slots, and fills a new instance through its setters. Null or wrong-length input yields
 * null, and the setters do no checking of their own.
 */
package glnk.client;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 流格式信息
 */
public class GlnkStreamFormat{
	private int dataType;// 数据类型
	private int videofmt;
	private int videoFramerate;
	private int videoWidth;
	private int videoHeight;
	private int videoIFrameInterval; //I帧间隔

	private int audiofmt;
	private int audioChannels;
	private int audioSampleRate;
	private int audioBitsPerSample;
	
	public static GlnkStreamFormat getGlnkStreamFormat(byte[] format){
		// Stays null for rejected input, so callers must check the result before reading any
		// field.
		GlnkStreamFormat streamFormat = null;
		
		// 仅解析长度为40字节的小端格式数据
		if(format != null && format.length == 40){
			ByteBuffer buffer = ByteBuffer.wrap(format);
			// Little-endian order matters: width bytes 0x80 0x07 read as 0x0780 = 1920, where the
			// default big-endian order would give 0x8007.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
		    streamFormat = new GlnkStreamFormat();
			
			buffer.getShort();
			// get() returns a signed byte widened to int, so stored values above 127 come out
			// negative (0xC8 gives -56); the same holds for frame rate and I-frame interval below.
			streamFormat.setDataType(buffer.get()); // 数据类型
			buffer.get(); // 保留1
			streamFormat.setVideofmt(buffer.getInt());
			buffer.getInt(); // 保留2
			// getShort is signed, so widths or heights above 32767 would arrive negative.
			streamFormat.setVideoWidth(buffer.getShort());
			streamFormat.setVideoHeight(buffer.getShort());
			streamFormat.setVideoFramerate(buffer.get());
			buffer.get(); // 保留3
			streamFormat.setVideoIFrameInterval(buffer.get());
			buffer.get(); // 保留4
			streamFormat.setAudioSampleRate(buffer.getInt());
			buffer.getInt(); // 保留5
			streamFormat.setAudiofmt(buffer.getShort());
			streamFormat.setAudioChannels(buffer.getShort());
			buffer.getShort();
			// Reading ends at offset 36; the last four bytes are never read, yet the length check
			// still demands exactly 40.
			streamFormat.setAudioBitsPerSample(buffer.getShort());
		}
		
		return streamFormat;
	}

	public int getDataType() {
		return dataType;
	}
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	public int getVideofmt() {
		return videofmt;
	}
	public void setVideofmt(int videofmt) {
		this.videofmt = videofmt;
	}
	public int getVideoFramerate() {
		return videoFramerate;
	}
	public void setVideoFramerate(int videoFramerate) {
		this.videoFramerate = videoFramerate;
	}
	public int getVideoWidth() {
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}
	public int getVideoHeight() {
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	public int getVideoIFrameInterval() {
		return videoIFrameInterval;
	}
	public void setVideoIFrameInterval(int videoIFrameInterval) {
		this.videoIFrameInterval = videoIFrameInterval;
	}
	public int getAudiofmt() {
		return audiofmt;
	}
	public void setAudiofmt(int audiofmt) {
		this.audiofmt = audiofmt;
	}
	public int getAudioChannels() {
		return audioChannels;
	}
	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}
	public int getAudioSampleRate() {
		return audioSampleRate;
	}
	public void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}
	public int getAudioBitsPerSample() {
		return audioBitsPerSample;
	}
	public void setAudioBitsPerSample(int audioBitsPerSample) {
		this.audioBitsPerSample = audioBitsPerSample;
	}

}
