package com.dalmevan.mangav3_lite.masters.downloads;

/**
 * Base de todo lo que DownloadService sabe descargar (hoy solo CoreCapitulo).
 * DownloadService.DownloadThread llama a start() una vez y despues a download() mientras devuelva
 * DESCARGANDO; updateState guarda el estado en la tabla downloads.
 * No es Serializable a proposito: CoreCapitulo escribe y lee sus campos a mano (writeObject /
 * readObject), asi que estos campos no viajan en el stream y el constructor sin argumentos de esta
 * clase los inicializa al deserializar.
 */
public abstract class DownloadObject {

	/**
	 * Estados de una descarga; getValue() es el numero guardado en la columna downloads.state.
	 */
	public enum STATE {
		COLA(0),
		DESCARGANDO(1),
		DESCARGADO(2),
		ERROR(3),
		CANCELADO(4);

		private final int value;

		STATE(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * ID del objeto a descargar (en CoreCapitulo, el ID del capitulo: downloads.chapterid).
	 */
	public Integer ID = -1;

	/**
	 * Pasos hechos (paginas descargadas).
	 */
	public int progress = 0;

	/**
	 * Pasos totales (paginas del capitulo).
	 */
	public int total = 0;

	/**
	 * true cuando start() ha preparado la descarga.
	 */
	public boolean started = false;

	/**
	 * true si algun paso ha fallado sin parar la descarga.
	 */
	public boolean withError = false;

	public STATE state = STATE.COLA;

	/**
	 * Prepara la descarga; false si no se puede descargar.
	 */
	public abstract boolean start();

	/**
	 * Da un paso de la descarga y devuelve el estado resultante.
	 */
	public abstract STATE download();

	/**
	 * Guarda el estado (en memoria y en la tabla downloads); true si se ha guardado.
	 */
	public abstract boolean updateState(STATE state);
}
