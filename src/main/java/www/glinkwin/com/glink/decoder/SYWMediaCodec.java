/*
 * Decodes an H.264 stream with the platform hardware decoder and copies each decoded picture into
 * a planar byte array. decoderInit must succeed first. It sets up a video/avc decoder with no
 * output surface, so frames come back as Image objects. Callers then push compressed packets
 * through decoderFrame and pull results with drawFrame, whose return code tells whether a frame, a
 * size change or nothing arrived. getDataFromImage does the copy, walking each plane row by row
 * with that plane's own row and pixel strides, into I420 or NV21 order.
 */
package www.glinkwin.com.glink.decoder;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SYWMediaCodec
{

	private static final int COLOR_FormatI420 = 1;
	private static final int COLOR_FormatNV21 = 2;
	private MediaCodec mDecoder;
	private final String TAG = "SYWMediaCodec";
	private FFmpeg mFFmpeg;
	public int w;
	public int h;
	private byte[] frameYUV;
	MediaCodec.BufferInfo mBufInfo = new MediaCodec.BufferInfo();
	private long timeUs = 0;

	public boolean decoderInit(FFmpeg mFFmpeg, int width, int height)
	{
		// Returns false below API 21, because getOutputImage, which drawFrame relies on, first
		// exists there.
		if(Build.VERSION.SDK_INT<21){ return false; }

		this.mFFmpeg = mFFmpeg;
		// Sized at two bytes per pixel, more than the 1.5 a 4:2:0 picture needs. drawFrame
		// reallocates it on a size change and replaces it with each copied frame.
		frameYUV = new byte[width * height * 2];

		Log.e("decoderInit", "harddec ok");
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);

		format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

		String mime = format.getString(MediaFormat.KEY_MIME);

		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		try
		{
			mDecoder = MediaCodec.createDecoderByType(mime);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		if(mDecoder == null)
		{
			Log.e("DecodeActivity", "createDecoderByType fail!");
			return false;
		}
		try
		{
			// With a null surface, decoded frames stay in codec buffers and are read as Images. If
			// this fails, the codec is released and false is returned, so mDecoder must not be
			// used afterwards.
			mDecoder.configure(format, null, null, 0);
			mDecoder.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mDecoder.release();
			return false;
		}


		return true;
	}

	public int drawFrame()
	{
		// A timeout of 0 polls without waiting. The result is 1 when a frame was copied into
		// frameYUV, 2 when the output size changed and w and h now hold it, and 0 when nothing is
		// ready or another info code came back.
		int outputBufferIndex = mDecoder.dequeueOutputBuffer(mBufInfo, 0);

		if(outputBufferIndex < 0)
		{
			if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
			{
				MediaFormat newFormat = mDecoder.getOutputFormat();
				w = newFormat.getInteger(MediaFormat.KEY_WIDTH);
				h = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
				frameYUV = new byte[w * h * 2];
				return 2;
			}
			else
			{
				return 0;
			}
		}

		Image image = mDecoder.getOutputImage(outputBufferIndex);

		frameYUV = getDataFromImage(image, COLOR_FormatI420);
		// The buffer is handed back only after the copy, because the Image reads straight from it.
		// Passing false means it is not rendered anywhere.
		mDecoder.releaseOutputBuffer(outputBufferIndex, false);
		return 1;

	}

	public int decoderFrame(byte[] pkg, int offset, int len)
	{
		ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
		// A timeout of -1 waits until an input buffer frees, so this call can block while the
		// decoder is full.
		int inputBufferIndex = mDecoder.dequeueInputBuffer(-1);
		if(inputBufferIndex >= 0)
		{
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			inputBuffer.put(pkg,offset,len);
			// Presentation times are counted 1000 µs apart per packet, not taken from the stream.
			mDecoder.queueInputBuffer(inputBufferIndex, 0, len, timeUs, 0);
			timeUs += 1000;
			return 1;
		}
		else
		{
			return 0;
		}
	}

	private void showSupportedColorFormat(MediaCodecInfo.CodecCapabilities caps)
	{
		for(int c : caps.colorFormats)
		{
			Log.e("supported", c + "\t");
		}
	}

	private static boolean isImageFormatSupported(Image image)
	{
		int format = image.getFormat();
		switch(format)
		{
			case ImageFormat.YUV_420_888:
			case ImageFormat.NV21:
			case ImageFormat.YV12:
				return true;
		}
		return false;
	}

	public static byte[] getDataFromImage(Image image, int colorFormat)
	{
		if(colorFormat != COLOR_FormatI420 && colorFormat != COLOR_FormatNV21)
		{
			throw new IllegalArgumentException("only support COLOR_FormatI420 " + "and COLOR_FormatNV21");
		}
		if(!isImageFormatSupported(image))
		{
			throw new RuntimeException("can't convert Image to byte array, format " + image.getFormat());
		}
		Rect crop = image.getCropRect();
		int format = image.getFormat();
		int width = crop.width();
		int height = crop.height();
		Image.Plane[] planes = image.getPlanes();
		// For a 640x480 YUV_420_888 crop this gives 640*480*12/8 = 460800 bytes, with Y in the
		// first 307200.
		byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];
		byte[] rowData = new byte[planes[0].getRowStride()];
		int channelOffset = 0;
		int outputStride = 1;
		for(int i = 0; i < planes.length; i++)
		{
			switch(i)
			{
				case 0:
					channelOffset = 0;
					outputStride = 1;
					break;
				case 1:
					if(colorFormat == COLOR_FormatI420)
					{
						channelOffset = width * height;
						outputStride = 1;
					}
					else if(colorFormat == COLOR_FormatNV21)
					{
						// NV21 interleaves V first: U, this plane, fills the odd slots.
						channelOffset = width * height + 1;
						outputStride = 2;
					}
					break;
				case 2:
					if(colorFormat == COLOR_FormatI420)
					{
						// At 640x480, U starts at 307200 and V at 384000, each 320*240 = 76800
						// bytes.
						channelOffset = (int) (width * height * 1.25);
						outputStride = 1;
					}
					else if(colorFormat == COLOR_FormatNV21)
					{
						// Interleaved mode: V, this plane, fills the even slots.
						channelOffset = width * height;
						outputStride = 2;
					}
					break;
			}
			ByteBuffer buffer = planes[i].getBuffer();
			int rowStride = planes[i].getRowStride();
			int pixelStride = planes[i].getPixelStride();
			// Chroma planes are halved in both directions, so their size and crop origin are
			// shifted by one.
			int shift = (i == 0) ? 0 : 1;
			int w = width >> shift;
			int h = height >> shift;
			buffer.position(rowStride * (crop.top >> shift) + pixelStride * (crop.left >> shift));
			for(int row = 0; row < h; row++)
			{
				int length;
				if(pixelStride == 1 && outputStride == 1)
				{
					length = w;
					buffer.get(data, channelOffset, length);
					channelOffset += length;
				}
				else
				{
					// Reads only up to the last needed sample, for example 639 bytes for width 320
					// with pixelStride 2. The final row therefore never needs a full rowStride of
					// data.
					length = (w - 1) * pixelStride + 1;
					buffer.get(rowData, 0, length);
					for(int col = 0; col < w; col++)
					{
						data[channelOffset] = rowData[col * pixelStride];
						channelOffset += outputStride;
					}
				}
				// The skip to the next row is left out after the last row for the same reason: the
				// buffer may end right after it.
				if(row < h - 1)
				{
					buffer.position(buffer.position() + rowStride - length);
				}
			}
		}
		return data;
	}

}
