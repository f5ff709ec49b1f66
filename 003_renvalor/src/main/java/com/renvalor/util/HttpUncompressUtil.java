package com.renvalor.util;

import java.io.InputStream;

/**
 * Uncompresses a request body, one method per ContentEncoding; an implementation decides where
 * the bytes go (memory or a file).
 */
public interface HttpUncompressUtil {

	byte[] uncompressZip(InputStream iStream, boolean isContentAppend);

	byte[] uncompressGZ(InputStream iStream);

	byte[] uncompressXZ(InputStream iStream);

	byte[] uncompressZ(InputStream iStream);

	byte[] uncompressLZMA(InputStream iStream);

	byte[] uncompressDEFLATE(InputStream iStream);

	byte[] uncompressSZ(InputStream iStream);

	byte[] uncompressLZ4(InputStream iStream);

	byte[] uncompressBZ2(InputStream iStream);

	byte[] uncompressZSTD(InputStream iStream);

	byte[] uncompressTAR(InputStream iStream);

	byte[] uncompressTGZ(InputStream iStream);
}
