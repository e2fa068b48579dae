/*
 * Status codes for archive runs: -1 paused, 0 to 5 run outcomes, and 10 while a run is in
 * progress.
 */
package com.calvodex.erp.server.audit.archive;

public class ArchiveConstants {
  		
	public static  final int PAUSED = -1;  
	public static  final int NO_DATA = 0;
	public static  final int SUCCESS = 1;
	public static  final int FAILED = 2;
	public static  final int INVALID_PATH = 3;
	public static  final int NO_WRITE_ACCESS = 4;
	public static  final int NO_SPACE = 5;

	public static  final int RUNNING = 10;

}
