/*
 * Extends the Flutter application class without adding any startup behaviour of its own.
 */
package my.com.welrora.smartselangorparking;

public class Application extends io.flutter.app.FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
