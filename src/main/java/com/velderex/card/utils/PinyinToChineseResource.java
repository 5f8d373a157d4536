/*
 * Loads a table from pinyin strings to characters once, from a classpath properties resource, when
 * the class initialises, and answers single-character lookups from it.
 */
package com.velderex.card.utils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PinyinToChineseResource {
	private static final String resourceName = "/pinyin_hanyu.txt";
	private Properties prop = null;
	private static final PinyinToChineseResource theInstance = new PinyinToChineseResource();

	private PinyinToChineseResource() {
		initializeResource();
	}

	private void initializeResource() {
		try {
			prop = new Properties();
			BufferedInputStream is = new BufferedInputStream(PinyinToChineseResource.class.getResourceAsStream(resourceName));
			try {
				prop.load(is); // 将属性文件流装载到Properties对象中
			} finally {
				is.close();
			}
		} catch (FileNotFoundException ex) {
			// Load failures are only printed, which leaves the table empty or partly loaded, so
			// lookups can then return 0.
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static PinyinToChineseResource getInstance() {
		return theInstance;
	}

	public char getHanyu(String pinyinStr) {
		String hex = prop.getProperty(pinyinStr);
		if (hex != null) {
			// Each value is a hexadecimal character code, so a value of 4E2D becomes char 0x4E2D.
			// Unknown keys give char 0.
			return (char) Integer.parseInt(hex, 16);
		}
		return 0;
	}
}
