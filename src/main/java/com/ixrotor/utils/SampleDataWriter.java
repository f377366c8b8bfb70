package com.ixrotor.utils;

/**
 * Writes the sample files shipped with the application. They lie in the same web application
 * tree as the deployment's own files, so this is the same store as CustomerDataWriter.
 */
public class SampleDataWriter extends CustomerDataWriter {
}
