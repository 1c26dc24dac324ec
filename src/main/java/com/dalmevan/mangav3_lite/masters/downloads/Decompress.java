package com.dalmevan.mangav3_lite.masters.downloads;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Desempaqueta un capitulo (ZIP, CBR o CBZ, todos zip) en la carpeta location para leerlo sin
 * conexion. Cada fichero queda directamente en location con su nombre de fichero: asi el lector,
 * que solo mira los ficheros de esa carpeta, ve tambien las paginas de archivos que las guardan
 * dentro de una subcarpeta.
 */
public class Decompress {

	private static final int BUFFER = 8192;

	private final String zipFile;
	private final String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		File dir = new File(location);
		dir.mkdirs();
		ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			byte[] data = new byte[BUFFER];
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					String name = new File(entry.getName()).getName();
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(dir, name)), BUFFER);
					try {
						int count;
						while ((count = in.read(data, 0, BUFFER)) != -1)
							out.write(data, 0, count);
					} finally {
						out.close();
					}
				}
				in.closeEntry();
			}
		} finally {
			in.close();
		}
	}
}
