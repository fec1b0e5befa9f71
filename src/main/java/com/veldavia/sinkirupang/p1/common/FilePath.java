/*
 * Browses storage folders and reads contact lists from text files into static lists. The
 * constructor sets the static root path, and fileList and fileImgList compare against that root,
 * so the constructor must run first. At the root only entries whose names contain "ext" or
 * "sdcard" are listed. Below it, a "../" entry comes first, followed by matching files (.txt and
 * .csv, or .jpg and .png) and names without a dot. fileRead adds name and tel pairs from a
 * comma-separated file to the shared ahm list.
 */
package com.veldavia.sinkirupang.p1.common;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class FilePath {
	public static String path;
	public static String pathPlus = "";
	public static boolean pathBoolean = false;
	public static HashMap<String, String> hm;
	/**
	 * Grows with every fileRead call; nothing in this class clears it.
	 */
	public static ArrayList<HashMap<String, String>> ahm = new ArrayList<HashMap<String, String>>();
	/**
	 * Cleared and refilled by each listing call; it holds bare entry names, not full paths.
	 */
	public static ArrayList<String> aList = new ArrayList<String>();

	String fileName;
	/**
	 * A storage path of "/storage/emulated/0" splits into "", "storage", "emulated", "0", so path
	 * becomes "/storage".
	 */
	public FilePath(String where) {
		path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// keep only the first path segment as the root
		String[] pathReplace = path.split("/");
		if (pathReplace.length > 1) {
			path = File.separator + pathReplace[1];
		}
	}

	/**
	 * Accepts text and CSV files, plus any name without a dot, which the listing treats as a
	 * folder.
	 */
	static FilenameFilter filters = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".txt") || filename.endsWith(".csv") || !filename.contains(".");
		}
	};
	static FilenameFilter filtersDir = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return !filename.contains(".");
		}
	};
	/**
	 * This is a substring match, so names like "extSdCard" and "sdcard0" both pass.
	 */
	static FilenameFilter filtersRoot = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.contains("ext") || filename.contains("sdcard");
		}
	};
	static FilenameFilter filtersImg= new FilenameFilter() {
		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(".jpg") || filename.endsWith(".png") || !filename.contains(".");
		}
	};
	
	public static void fileList(String filesPath) {
		
		MyLog.d("filePath", filesPath);
		File file = new File(filesPath);
		
		aList.clear();
		if (file != null) {
			// "../" is added only below the root, which gives a way back up but never above path.
			if (!filesPath.equals(path)) aList.add("../"); 
			File[] list = null;
			if (!filesPath.equals(path)) {
				list = file.listFiles(filters);
			} else {
				list = file.listFiles(filtersRoot);
			}
			if(list != null) {
				if (list.length > 0) {
					MyLog.d("length", String.valueOf(list.length));
					for (File files : list) {
						aList.add(files.getName());
					}
				} else {
					// If the filtered listing is empty, a second listing with another filter is
					// tried before giving up.
					File[] listDir = null;
					if (!filesPath.equals(path)) {
						listDir = file.listFiles(filtersDir);
					} else {
						listDir = file.listFiles(filtersRoot);
					}
					if (listDir.length > 0) {
						for (File files : listDir) {
							aList.add(files.getName());
						}					
					}
				}
			}
		}
	}

	/**
	 * Reads the whole file, decodes it as MS949, and splits it into lines on LF or CRLF. A line
	 * "A,0101234567" adds name A and tel 0101234567, and any fields after the second are ignored.
	 * Any exception is printed, and whatever was added before it stays in ahm.
	 */
	public static void fileRead(String path1) {
		
		try {
			FileInputStream fis = new FileInputStream(path1);
            // For a local file, available() gives the remaining length, so the buffer holds the
            // whole file.
            byte[] data = new byte[fis.available()];
			
			while (fis.read(data) > 0){
			}
			fis.close();
			MyLog.e("읽어온것", new String(data, "MS949"));
			String[] arr = new String(data, "MS949").split("\r?\n");
			for (int i = 0 ; i < arr.length ; i++) {
				if (arr[i].split(",").length < 2) continue; // no name and number, e.g. an empty line
				hm = new HashMap<String, String>();
				hm.put("name", arr[i].split(",")[0]);
				hm.put("tel", arr[i].split(",")[1]);
				ahm.add(hm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void fileImgList(String filesPath) {
		
		MyLog.d("fileImgPath",filesPath);
		File file = new File(filesPath);
		
		aList.clear();
		if (file != null) {
			if (!filesPath.equals(path)) aList.add("../"); 
			File[] list = null;
			if (!filesPath.equals(path)) {
				list = file.listFiles(filtersImg);
			} else {
				list = file.listFiles(filtersRoot);
			}
			if(list != null) {
				if (list.length > 0) {
					MyLog.d("length", String.valueOf(list.length));
					for (File files : list) {
						aList.add(files.getName());
					}
				} else {
					File[] listDir = null;
					if (!filesPath.equals(path)) {
						listDir = file.listFiles(filtersImg);
					} else {
						listDir = file.listFiles(filtersRoot);
					}
					if (listDir.length > 0) {
						for (File files : listDir) {
							aList.add(files.getName());
						}					
					}
				}
			}
		}
	}

	/**
	 * The extension is the text after the last dot. If it is txt or csv the result is "";
	 * otherwise the path comes back unchanged.
	 */
	public static String fileImgRead(String path1) {
		
		String fileType = path1.substring(path1.lastIndexOf(".")+1).trim();
		if (fileType.equals("txt") || fileType.equals("csv")) {
			return "";
		} else {
		    return path1;
		}
	}

}
