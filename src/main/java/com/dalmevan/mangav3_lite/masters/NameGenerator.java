package com.dalmevan.mangav3_lite.masters;

/**
 * CoreManga keeps one instance; nothing reads from it.
 */
public class NameGenerator {
}
