/*
 * Turns any MultipartException thrown by a controller into one fixed JSON error with HTTP status
 * 422.
 */
package de.talbetra.ws.spss.controller;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MultipartException;

@ControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Catches thrown Multipartexception
     *
     * @return ResponseEntity of Error Message
     */
    @ExceptionHandler(MultipartException.class)
    public ResponseEntity<?> handleMultipartException() {
        // The message says the upload is empty whatever the multipart failure was, matching the
        // body the controller sends for empty uploads.
        return new ResponseEntity<>("{\"error\" : \"Uploaded file is empty\"}", HttpStatus.UNPROCESSABLE_ENTITY);
    }


}
