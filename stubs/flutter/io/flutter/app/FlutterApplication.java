package io.flutter.app;

/**
 * Stand-in for Flutter's FlutterApplication, which no registry serves. The app extends it and
 * calls only onCreate(); this plain Application lets the app start with no Flutter engine.
 */
public class FlutterApplication extends android.app.Application {
}
