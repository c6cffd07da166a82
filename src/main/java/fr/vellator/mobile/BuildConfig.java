package fr.vellator.mobile;

public final class BuildConfig {}
