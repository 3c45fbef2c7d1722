/*
 * Hosts the Flutter engine and ties one ConnectIqBridge to its binary messenger, creating it when
 * the engine is configured and disposing it before the engine is cleaned up.
 */
package fr.calmevex.app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var connectIq: ConnectIqBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        connectIq = ConnectIqBridge(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Libère la liaison (écoutes + instance SDK) avant de détacher le moteur.
        connectIq?.dispose()
        // Cleared so a later cleanup finds null and skips disposing the same bridge again.
        connectIq = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
