package com.dalmevan.mangav3_lite.masters.downloads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Empaqueta las paginas de un capitulo descargado en un solo fichero zip (las extensiones ZIP, CBR
 * y CBZ son todas zip). Las entradas van planas, con el nombre del fichero.
 */
public class Compress {

	private static final int BUFFER = 8192;

	private final String[] files;
	private final String zipFile;

	public Compress(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	/**
	 * Si falla, lanza la excepcion (CoreCapitulo entonces no borra la carpeta de las paginas).
	 */
	public void zip() throws IOException {
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			byte[] data = new byte[BUFFER];
			for (String file : files) {
				BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), BUFFER);
				try {
					out.putNextEntry(new ZipEntry(new File(file).getName()));
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1)
						out.write(data, 0, count);
					out.closeEntry();
				} finally {
					origin.close();
				}
			}
		} finally {
			out.close();
		}
	}
}
