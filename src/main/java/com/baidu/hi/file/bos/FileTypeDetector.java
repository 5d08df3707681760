/*
 * Classifies a file extension into a FILE_TYPE and answers two yes/no questions about it. Each
 * method lower-cases the extension with Locale.US, then compares it by exact string equality
 * against fixed lists, some held here and some in OpenFileUtil. detectFileType walks the lists in
 * a fixed order and returns on the first match, so order decides the result when an extension sits
 * in more than one list. The extension must be given without a leading dot, since "pdf" matches
 * but ".pdf" does not. FileTypeDetector never returns DOCUMENT, FOLDER, NOT_FOLDER or ALL.
 */
package com.baidu.hi.file.bos;

import com.baidu.hi.utils.OpenFileUtil;

import java.util.Locale;

public class FileTypeDetector {
    private static final String[] txtExtensions = {
            "txt"
    };

    private static final String[] zipExtensions = {
            "zip", "rar"
    };

    private static final String[] apkExtensions = {
            "apk"
    };

    private static final String[] wordExtensions = {
            "doc","docx","wps","dot","dotx"
    };

    private static final String[] excelExtensions = {
            "xls","xlsx","et","xlt","xltx","csv"
    };

    private static final String[] pptExtensions = {
            "ppt","pptx","pot","pps","dps","potx","ppsx"
    };

    private static final String[] pdfExtensions = {
            "pdf"
    };

    private static final String[] psdExtensions = {
            "psd"
    };

    private static final String[] epsExtensions = {
            "eps"
    };

    private static final String[] aepExtensions = {
            "aep"
    };

    private static final String[] pagesExtensions = {
            "pages"
    };

    private static final String[] numberExtensions = {
            "number"
    };

    private static final String[] keyExtensions = {
            "key"
    };

    private static final String[] axureExtensions = {
            "rp"
    };

    /**
     * Null or empty input gives UNKNOWN, while any other string that matches no list gives OTHERS;
     * for example, "RP" lowers to "rp" and returns AXURE unless an earlier OpenFileUtil list also
     * holds "rp".
     */
    public static FILE_TYPE detectFileType(String ext) {

        if (ext != null && ext.length() > 0) {
            // Locale.US keeps the lowering independent of the device language, so "PDF" always
            // becomes "pdf" even where the default locale maps letters differently.
            String lowExt = ext.toLowerCase(Locale.US);

            // The shared image, audio and video lists are checked first, so an extension they
            // contain wins over any local list further down.
            for (String sub : OpenFileUtil.imageExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.IMAGE;
                }
            }

            for (String sub : OpenFileUtil.audioExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.MUSIC;
                }
            }

            for (String sub : OpenFileUtil.videoExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.VIDEO;
                }
            }

            for (String sub : zipExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.ZIP;
                }
            }

            for (String sub : apkExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.APK;
                }
            }

            for (String sub : txtExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.TXT;
                }
            }

            for (String sub : wordExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.WORD;
                }
            }

            for (String sub : excelExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.EXCEL;
                }
            }

            for (String sub : pptExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.PPT;
                }
            }

            // Adobe formats map by their file extensions: "psd" becomes PS, "eps" becomes AI and
            // "aep" becomes AE.
            for (String sub : psdExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.PS;
                }
            }

            for (String sub : epsExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.AI;
                }
            }

            for (String sub : aepExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.AE;
                }
            }

            for (String sub : pagesExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.PAGES;
                }
            }

            for (String sub : numberExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.NUMBER;
                }
            }

            for (String sub : keyExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.KEY;
                }
            }

            for (String sub : axureExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.AXURE;
                }
            }

            // PDF is the last list checked, so "pdf" only returns PDF when none of the earlier
            // shared lists contains it.
            for (String sub : pdfExtensions) {
                if (sub.equals(lowExt)) {
                    return FILE_TYPE.PDF;
                }
            }


            // A non-empty extension that matches nothing, such as "xyz", is classed as OTHERS.
            return FILE_TYPE.OTHERS;
        }

        return FILE_TYPE.UNKNOWN;
    }

    /**
     * 是否属于特定的列表中
     */
    public static boolean isInSpecialList(String ext) {
        // True only when the lower-cased extension appears in OpenFileUtil.officeExtensions; null
        // or empty input gives false.
        if (ext != null && ext.length() > 0) {
            String lowExt = ext.toLowerCase(Locale.US);

            for (String sub : OpenFileUtil.officeExtensions) {
                if (sub.equals(lowExt)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false as soon as the extension is found in the office, image or video lists; the
     * audio list is not consulted, so an audio-only extension counts as not known.
     */
    public static boolean isNotInKnownLists(String ext) {
        if (ext != null && ext.length() > 0) {
            String lowExt = ext.toLowerCase(Locale.US);

            for (String sub : OpenFileUtil.officeExtensions) {
                if (sub.equals(lowExt)) {
                    return false;
                }
            }

            for (String sub : OpenFileUtil.imageExtensions) {
                if (sub.equals(lowExt)) {
                    return false;
                }
            }

            for (String sub : OpenFileUtil.videoExtensions) {
                if (sub.equals(lowExt)) {
                    return false;
                }
            }
        }
        // Null or empty input also reaches this point, so it is reported as not in any known list.
        return true;
    }
}
