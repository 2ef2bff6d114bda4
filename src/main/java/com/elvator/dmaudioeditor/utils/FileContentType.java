/*
 * Maps file extensions, each written with a leading dot, to MIME content types that are used as
 * upload metadata. findContentType scans the constants in declaration order and falls back to a
 * default for unknown extensions.
 */
package com.elvator.dmaudioeditor.utils;

public enum FileContentType {
    DOC(".doc","application/msword"),
    GIF(".gif","image/gif"),
    AVI(".avi","video/avi"),
    EXE(".exe","application/x-msdownload"),
    HTM(".htm","text/html"),
    HTML(".html","text/html"),
    ICO(".ico","image/x-icon"),
    IMG(".img","application/x-img"),
    JAVA(".java","java/*"),
    JPEG(".jpeg","image/jpeg"),
    jpg(".jpg","image/jpeg"),
    jsp(".jsp","text/html"),
    m3u(".m3u","audio/mpegurl"),
    /**
     * BsYun uses this constant's extension as the default when a file has none.
     */
    mp3(".mp3","audio/mp3"),
    mp4(".mp4","video/mpeg4"),

    pdf(".pdf","application/pdf"),
    png(".png","image/png"),
    ppt(".ppt","application/vnd.ms-powerpoint"),
    rmvb(".rmvb","application/vnd.rn-realmedia-vbr"),
    svg(".svg","text/xml"),
    txt(".txt","text/plain"),

    xls(".xls","application/vnd.ms-excel"),
    xsl(".xsl","text/xml"),
    xml(".xml","text/xml"),
    apk(".apk","application/vnd.android.package-archive"),;

    private String ext;
    private String contentType;


    public String getExt() {
        return ext;
    }

    public String getContentType() {
        return contentType;
    }

    private FileContentType(String ext, String contentType) {
        this.ext  = ext;
        this.contentType  = contentType;
    }

    /**
     * The match is exact and case-sensitive and includes the dot: ".mp3" gives "audio/mp3", but
     * "mp3", ".MP3" or null fall through to "multipart/form-data".
     */
    public static String findContentType(String extEnum){
        FileContentType[] values = FileContentType.values();
        for (FileContentType value : values) {
            if(value.getExt().equals(extEnum)){
                return value.getContentType();
            }
        }
        // 未知扩展名时的默认类型
        return "multipart/form-data";
    }
}
