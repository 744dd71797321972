/*
 * Stand-in for the libraries that SPSSIO.loadNativeLIB loads before the SPSS I/O library on Linux
 * (libicudata, libicuuc, libicui18n, libzlib123spss2, libgsk8iccs_64). The stand-in of
 * spssdio.c needs none of them, so each is built from this empty file under its own name.
 */
typedef int spssio_empty_library;
