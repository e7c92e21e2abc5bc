package com.torvilix.jobs;

/** Runs every job script of 002_cbc (src/test/resources/jobs/*.json) through standin.Host. */
public class CbcJobScriptsTest extends JobScriptsTest {
}
