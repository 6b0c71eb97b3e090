/*
 * Builds a zip of a result directory for upload, choosing files by the extension of a format set
 * through the constructor. The format sits in a static field, so a constructor call must come
 * before zipDirectory, and the latest constructor call decides for every caller. With no
 * constructor call at all, the format is null and zipDirectory throws.
 */
package com.zaltelix;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips a result directory for upload. The constructor keeps the format for the static zipDirectory
 * call that follows it: the format's result files (the extension after its '/', e.g. ".xml" for
 * junit/xml) always go in, other files (attachments such as screenshots) only when attach is true.
 */
public class ZipUtils {

	private static String formatType;

	public ZipUtils(String formatType) {
		ZipUtils.formatType = formatType;
	}

	/**
	 * Writes dirPath/zipName with the directory's files, sub-folders walked, each under its path
	 * relative to dirPath. A failure is logged and leaves no archive behind, so the caller finds
	 * none.
	 */
	public static void zipDirectory(String dirPath, String zipName, String pluginName, BuildLogger buildLogger,
			boolean attach) {
		final Path dir = Paths.get(dirPath);
		final Path archive = dir.resolve(zipName);
		// "cucumber/json" gives ".json". A format without '/' makes indexOf return -1, so "xml"
		// gives ".xml".
		final String resultExtension = "." + formatType.substring(formatType.indexOf('/') + 1);
		try (Stream<Path> walk = Files.walk(dir)) {
			// The archive itself is left out, so an older archive of the same name is never packed
			// into the new one. The extension test is case-sensitive.
			List<Path> files = walk.filter(Files::isRegularFile).filter(file -> !file.equals(archive))
					.filter(file -> attach || file.getFileName().toString().endsWith(resultExtension))
					.collect(Collectors.toList());
			// Opened only after the walk has finished, and it truncates any archive already there.
			// An empty selection still writes an archive with no entries.
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
				for (Path file : files) {
					// Backslashes become '/', so web\cart.png is stored as web/cart.png.
					String entryName = dir.relativize(file).toString().replace('\\', '/');
					zip.putNextEntry(new ZipEntry(entryName));
					Files.copy(file, zip);
					zip.closeEntry();
					System.out.println(pluginName + " : Added to zip archive : '" + entryName + "'");
					buildLogger.addBuildLogEntry(pluginName + " : Added to zip archive : '" + entryName + "'");
				}
			}
		} catch (IOException e) {
			System.out.println(pluginName + " : ERROR : Could not create zip archive '" + archive + "' : " + e);
			buildLogger.addBuildLogEntry(pluginName + " : ERROR : Could not create zip archive '" + archive + "' : " + e);
			// Removes a partly written archive. If the walk failed before the archive was opened,
			// there is nothing to delete.
			archive.toFile().delete();
		}
	}
}
