/*
 * Collects label/value DetailItem entries describing one file into a list the caller supplies,
 * picking the data source from an integer file type code. extractFileInfo dispatches: two
 * high-nibble categories go to MediaMetadataRetriever and type 35 to the package manager with a
 * text fallback. JPEG goes to EXIF, other image codes to Sanselan parsers, 145 to FileInfoReader,
 * and 146 to two action items. Each reader appends as it goes and catches its own failures, so a
 * partial list survives an error, and the cancelled flag is polled at a few points to stop early.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import app.details.DetailItem;
import fileinfo.FileInfoReader;
import format.TimeFormatter;
import org.apache.sanselan.ImageInfo;
import org.apache.sanselan.ImageParser;
import org.apache.sanselan.formats.bmp.BmpImageParser;
import org.apache.sanselan.formats.gif.GifImageParser;
import org.apache.sanselan.formats.png.PngImageParser;
import org.apache.sanselan.formats.tiff.TiffImageParser;
import note.StringTokenizer2;
import org.dalvero.zipperplus.R;
import org.lordevia.SubTitleActivity;
import org.test.flashtest.browser.dialog.details.GetAddressTask;

public abstract class FileInfoExtractor {

    /**
     * Appends only when StringUtils.isNotEmpty accepts the value and it is not the text null in
     * any letter case, so a source returning "NULL" adds nothing.
     */
    private static void addEntry(ArrayList items, String label, String value) {
        if (StringUtils.isNotEmpty(value) && !value.toLowerCase().equals("null")) {
            items.add(new DetailItem(label, value));
        }
    }

    /**
     * Reads EXIF tags in a fixed display order: date, size, flash, rotation, focal length, ISO,
     * white balance, model, aperture, exposure, maker, then GPS. Returns true once the maker has
     * been read, before GPS, so a GPS parse or geocoding failure still reports success. A failure
     * earlier returns false but keeps the entries already added.
     */
    private static boolean readImageExif(Context context, File imgFile, ArrayList items, final AtomicBoolean cancelled) {
        boolean exifRead = false;
        try {
            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
            // Cancellation is checked only here, right after the file is opened; once tag reading
            // starts the method runs to the end.
            if (cancelled.get()) return false;

            String date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (StringUtils.isNotEmpty(date)) {
                // The EXIF timestamp carries no zone, so it is interpreted in the device's default
                // zone and shown in the default locale's date-time format.
                Date d = ExifDates.parseExifDate(date, TimeZone.getDefault());
                if (d != null) {
                    String sDate = DateFormat.getDateTimeInstance().format(d);
                    if (StringUtils.isNotEmpty(sDate))
                        addEntry(items, context.getString(R.string.filtershow_exif_date), sDate);
                }
            }
            String imgWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            addEntry(items, context.getString(R.string.width), imgWidth);
            String imgLength = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            addEntry(items, context.getString(R.string.height), imgLength);

            int flsah_mode = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1);
            // Only the exact values 1 and 0 produce an entry; any other flash value, e.g. 9, adds
            // nothing.
            if (flsah_mode != -1) {
                if (flsah_mode == 0x1) {
                    addEntry(items, context.getString(R.string.flash), context.getString(R.string.flash_on));
                } else if (flsah_mode == 0x0) {
                    addEntry(items, context.getString(R.string.flash), context.getString(R.string.flash_off));
                }
            }
            int rotate = 0;
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three pure rotation codes map to degrees; undefined, normal and mirrored
            // orientations all fall to 0. The rotation entry is added in every case, e.g. "0°".
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
            addEntry(items, context.getString(R.string.rotate), String.valueOf(rotate) + "°");

            double focalLength = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, -1d);
            // A missing tag returns the -1 default and is skipped, as is zero. For example 4.2
            // becomes "4.2000" followed by the unit_mm string.
            if (focalLength > 0) {
                String sFocalLength = String.format("%.4f", focalLength);
                addEntry(items, context.getString(R.string.focal_length), sFocalLength + context.getString(R.string.unit_mm));
            }

            String isoSpeed = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
            addEntry(items, context.getString(R.string.iso), isoSpeed);

            int whiteBalance = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, -1);
            if (whiteBalance != -1) {
                if (whiteBalance == 0) {
                    addEntry(items, context.getString(R.string.white_balance), context.getString(R.string.auto));
                } else if (whiteBalance == 1) {
                    addEntry(items, context.getString(R.string.white_balance), context.getString(R.string.manual));
                }
            }
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            addEntry(items, context.getString(R.string.model), model);

            String aperture = exif.getAttribute("FNumber");
            addEntry(items, context.getString(R.string.filtershow_exif_aperture), aperture);

            String exposureTime = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            if (StringUtils.isNotEmpty(exposureTime)) {
                try {
                    // The tag is parsed as decimal seconds. Non-numeric text throws here and is
                    // logged without losing the other tags, and zero or negative values add
                    // nothing.
                    double eTime = Double.parseDouble(exposureTime);
                    if (eTime > 0) {
                        exposureTime = formatExposureTime(eTime);
                        addEntry(items, context.getString(R.string.exposure_time), exposureTime);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            String maker = exif.getAttribute(ExifInterface.TAG_MAKE);
            addEntry(items, context.getString(R.string.maker), maker);

            // Set before the GPS block, so the return value reflects only the camera tags above.
            exifRead = true;
            String GPS_LATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String GPS_LATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String GPS_LONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String GPS_LONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            // All four GPS tags must be present; if any is missing, no location or address is
            // added.
            if (GPS_LATITUDE != null && GPS_LATITUDE_REF != null
                    && GPS_LONGITUDE != null && GPS_LONGITUDE_REF != null) {
                Float latitude, longitude;
                // Any reference other than N, and below any other than E, negates the value, e.g.
                // ref "S" with 33.5 gives -33.5.
                if (GPS_LATITUDE_REF.equals("N")) {
                    latitude = parseGpsCoordinate(GPS_LATITUDE);
                } else {
                    latitude = 0 - parseGpsCoordinate(GPS_LATITUDE);
                }

                if (GPS_LONGITUDE_REF.equals("E")) {
                    longitude = parseGpsCoordinate(GPS_LONGITUDE);
                } else {
                    longitude = 0 - parseGpsCoordinate(GPS_LONGITUDE);
                }

                // Built from Float.toString as "lat, lon", e.g. "37.51, -122.0"; the same text is
                // handed to the geocoder.
                String location = latitude + ", " + longitude;
                addEntry(items, context.getString(R.string.location), location);
                // Reverse geocoding runs synchronously on the calling thread and only when
                // NetworkStatus reports Wi-Fi connected. An empty result adds no address.
                if (NetworkStatus.getInstance().isWifiConnected(context)) {
                    GetAddressTask getAddressTask = new GetAddressTask(location, null);
                    String address = getAddressTask.reverseGeocode(new Void[]{null});
                    if (StringUtils.isNotEmpty(address))
                        addEntry(items, context.getString(R.string.address), address);
                }
            }

        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
        return exifRead;
    }

    /**
     * Converts an EXIF degrees/minutes/seconds string of three "num/den" rationals to decimal
     * degrees, e.g. "37/1,30/1,36/1" gives 37 + 30/60 + 36/3600 = 37.51. Fewer than three parts or
     * a non-numeric part throws, which the caller's catch absorbs. A zero denominator yields
     * infinity or NaN instead of throwing.
     */
    private static Float parseGpsCoordinate(String s) {
        String[] rationals = s.split(",", 3);
        String[] degreeParts = rationals[0].split("/", 2);
        Double a = new Double(degreeParts[0]);
        double b = new Double(degreeParts[1]);
        Double v1 = a / b;
        String[] minuteParts = rationals[1].split("/", 2);
        Double a1 = new Double(minuteParts[0]);
        double b1 = new Double(minuteParts[1]);
        Double v2 = a1 / b1;
        String[] secondParts = rationals[2].split("/", 2);
        Double a2 = new Double(secondParts[0]);
        double b2 = new Double(secondParts[1]);
        Double v3 = a2 / b2;
        return new Float(v1 + (v2 / 60) + (v3 / 3600));
    }

    /**
     * Reads tags in display order: title, duration, album, artist, composer, date, disc, video
     * size, bitrate, MIME type. Returns true only if the whole sequence ran without an escaping
     * exception; numeric parse failures are logged inside and do not stop later tags.
     */
    private static boolean readMediaMetadata(final Context context, final File mediaFile, ArrayList items, AtomicBoolean cancelled) {
        boolean metadataRead = false;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mediaFile.getAbsolutePath());

            String title = context.getString(R.string.title);
            // The resource label may end with a colon, which is stripped, e.g. "Title:" becomes
            // "Title".
            if (title.endsWith(":")) {
                title = title.substring(0, title.length() - 1);
            }
            addEntry(items, title, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));

            String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (StringUtils.isNotEmpty(durStr)) {
                try {
                    long dur = Long.parseLong(durStr);
                    String tmpStr = TimeFormatter.formatDuration(dur);
                    if (StringUtils.isNotEmpty(tmpStr))
                        addEntry(items, context.getString(R.string.duration), tmpStr);
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            addEntry(items, context.getString(R.string.album), album);

            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            addEntry(items, context.getString(R.string.artist), artist);

            String composers = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            addEntry(items, context.getString(R.string.composers), composers);

            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            addEntry(items, context.getString(R.string.recording_date), date);


            String disc = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            addEntry(items, context.getString(R.string.disc_number_text), disc);

            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Width and height are added only as a pair and only when both parse to positive
            // numbers, so a file without video size tags adds neither.
            if (StringUtils.isNotEmpty(videoWidth) && StringUtils.isNotEmpty(videoHeight)) {
                try {
                    int width = Integer.parseInt(videoWidth);
                    int height = Integer.parseInt(videoHeight);
                    if (width > 0 && height > 0) {
                        addEntry(items, context.getString(R.string.width), String.valueOf(width));
                        addEntry(items, context.getString(R.string.height), String.valueOf(height));
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (StringUtils.isNotEmpty(bitrate)) {
                try {
                    int bitrateValue = Integer.parseInt(bitrate);
                    if (bitrateValue > 0) {
                        bitrate = TimeFormatter.formatWithUnit(bitrateValue, "bps");
                        addEntry(items, context.getString(R.string.bitrate), bitrate);
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }

            String mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            addEntry(items, context.getString(R.string.mimetype), mimeType);
            metadataRead = true;
        } catch (Exception e) {
            AppLog.logThrowable(e);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            }
        }
        return metadataRead;
    }

    /**
     * Below one second the value is shown as 1/N, with N the rounded reciprocal, plus the raw
     * seconds, e.g. 0.004 gives "1/250 (0.00400s)". From one second up it shows whole seconds with
     * a '' mark and any remainder above 0.0001 as another 1/N. For example 2.5 gives "2'' 1/2" and
     * 1.0 gives "1''".
     */
    private static String formatExposureTime(double eTime) {
        StringBuilder sb = new StringBuilder();
        if (eTime < 1) {
            int temp = (int) ((1 / eTime) + 0.5);
            sb.append(String.format(Locale.getDefault(), "%d/%d", 1, temp));
            sb.append(" (");
            sb.append(String.format("%.5f", eTime));
            sb.append("s)");
        } else {
            int second = (int) eTime;
            double v = eTime - second;
            sb.append(String.format(Locale.getDefault(), "%d''", second));
            if (v > 0.0001f) {
                int temp = (int) ((1 / v) + 0.5);
                sb.append(String.format(Locale.getDefault(), " %d/%d", 1, temp));
            }
        }
        return sb.toString();
    }

    /**
     * Every branch catches Exception, and the outer handler also catches Error, so no throwable
     * escapes; items may end up partly filled or unchanged.
     */
    public static void extractFileInfo(final File fileToExtract, final String fileName, final int fileType,
                                       final Context context, ArrayList items, final AtomicBoolean cancelled) {
        try {
            // The high nibble selects a category; both of these categories go to the media
            // metadata reader.
            if ((fileType & 0xf0) == 0x30) {
                readMediaMetadata(context, fileToExtract, items, cancelled);
            } else if ((fileType & 0xf0) == 0x40) {
                readMediaMetadata(context, fileToExtract, items, cancelled);
            } else if (fileType == 35) {
                try {
                    PackageManager pm = context.getPackageManager();
                    // Parses the archive file on disk, not an installed package. A null result or
                    // missing applicationInfo adds nothing and still returns, without trying the
                    // text fallback.
                    PackageInfo packageInfo = pm.getPackageArchiveInfo(fileToExtract.getAbsolutePath(), 20480);
                    if (packageInfo != null && packageInfo.applicationInfo != null) {
                        String name = (String) packageInfo.applicationInfo.loadLabel(pm);
                        if (name == null) name = "";
                        items.add(new DetailItem("Name", name));
                        items.add(new DetailItem("Package name", packageInfo.packageName));
                        items.add(new DetailItem("Version", packageInfo.versionName));
                        items.add(new DetailItem("Version Code", String.valueOf(packageInfo.versionCode)));
                        String targetSdkName = AndroidVersions.getAndroidVersionName(packageInfo.applicationInfo.targetSdkVersion);
                        items.add(new DetailItem("Target SDK", targetSdkName));

                        // Checked after the basic fields and before the per-permission lookups; on
                        // cancel the entries already added stay.
                        if (cancelled != null && cancelled.get()) return;

                        if (packageInfo.requestedPermissions != null) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                                try {
                                    // Permissions unknown to this device throw
                                    // NameNotFoundException here and are logged and skipped, so
                                    // the combined text holds only resolvable labels.
                                    PermissionInfo permInfo = pm.getPermissionInfo(packageInfo.requestedPermissions[i], 0);
                                    sb.append((String) permInfo.loadLabel(pm));
                                } catch (Exception e) {
                                    AppLog.logThrowable(e);
                                }
                            }
                            items.add(new DetailItem("Permission", sb.toString()));
                        }
                    }
                    // Returning here means the text fallback below runs only when one of the three
                    // catches fired.
                    return;
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                } catch (NoSuchMethodError e) {
                    AppLog.logThrowable(e);
                } catch (NoSuchFieldError e) {
                    AppLog.logThrowable(e);
                }

                // PackageManager failed; fall back to the "label: value" lines read from the file
                try {
                    String txInfo = FileIntentUtils.readManifestInfo(context, fileToExtract);
                    StringTokenizer2 st = new StringTokenizer2(txInfo, "\n");
                    // Only lines with a colon after the first character become entries, split at
                    // the first colon, e.g. "Version: 1.2" gives "Version" and "1.2". The counter
                    // ends the loop after 52 lines, whether or not they produced entries.
                    int i = 0;
                    while (st.hasMoreTokens()) {
                        String token = st.nextToken();
                        int idx = token.indexOf(":");
                        if (idx > 0) {
                            String label = token.substring(0, idx);
                            String value = token.substring(idx + 1);
                            items.add(new DetailItem(label.trim(), value.trim()));
                        }
                        if (i++ > 50) break;
                    }
                } catch (Exception e) {
                    AppLog.logThrowable(e);
                }
            } else if ((fileType & 0xf0) == 0x10) {//image
                // 0x11 is read through EXIF; other image codes go to the Sanselan parser chosen
                // below, and a code with no matching parser adds nothing.
                if (fileType == 0x11) {//jpeg
                    readImageExif(context, fileToExtract, items, cancelled);
                } else {
                    ImageParser parser = null;
                    if (fileType == 18) {
                        parser = new PngImageParser();
                    } else if (fileType == 20) {
                        parser = new TiffImageParser();
                    } else if (fileType == 19) {
                        parser = new BmpImageParser();
                    } else if (fileType == 16) {
                        parser = new GifImageParser();
                    }

                    if (parser != null) {
                        ImageInfo imgInfo = parser.getImageInfo(fileToExtract, null);
                        if (imgInfo != null) {
                            // Checked after the header is parsed and before any entry is added, so
                            // a cancel here leaves no image entries.
                            if (cancelled.get()) return;
                            AppLog.logDebug("Zipper", imgInfo.toString());
                            int imgWidth = imgInfo.getWidth();
                            int imgHeight = imgInfo.getHeight();
                            if (imgWidth > 0 && imgHeight > 0) {
                                addEntry(items, context.getString(R.string.width), String.valueOf(imgWidth));
                                addEntry(items, context.getString(R.string.height), String.valueOf(imgHeight));
                            }
                            String mimeType = imgInfo.getMimeType();
                            if (StringUtils.isNotEmpty(mimeType))
                                addEntry(items, context.getString(R.string.mimetype), mimeType);
                        }
                    }
                }
            } else if (fileType == 145) {
                FileInfoReader.readInfo(fileToExtract, items, cancelled);
            } else if (fileType == 146) {
                // Type 146 adds no metadata, only two entries carrying Runnables. One opens the
                // file as text; the other starts SubTitleActivity with the path under the
                // "file_path" extra.
                items.add(new DetailItem(context.getString(R.string.contents), new Runnable() {
                    @Override
                    public void run() {
                        FileIntentUtils.openTextFile(context, fileToExtract, false);
                    }
                }));

                items.add(new DetailItem(context.getString(R.string.subtitle_convert), new Runnable() {
                    @Override
                    public void run() {
                        Intent intent=new Intent(context, SubTitleActivity.class);
                        intent.putExtra("file_path",fileToExtract.getAbsolutePath());
                        context.startActivity(intent);
                    }
                }));
            }

        } catch (Exception e) {
            AppLog.logThrowable(e);
        } catch (Error e) {
            AppLog.logThrowable(e);
        }
    }
}
