package com.dorsavel.sdks.tracking

import android.content.Context
import com.dorsavel.sdks.tracking.internal.SDKLogger

/**
 * Example showing how to use the integrated WiFi positioning with DorsaVel SDK
 * 
 * Initialize DorsaVel, set the API key and start a delivery. The examples
 * log that two notifications will appear:
 * 
 * 1. "Delivery Tracking" - Regular sensor data recording
 * 2. "WiFi Positioning" - Aggressive WiFi scanning for precise positioning
 */
class WifiPositioningExample {
    
    companion object {
        /**
         * Shared log tag for every message from these examples.
         */
        private const val TAG = "WifiPositioningExample"

        /**
         * Start delivery tracking with integrated WiFi positioning
         */
        fun startDeliveryWithIntegratedWifiPositioning(
            context: Context,
            deliveryId: String,
            placeId: String
        ) {
            // Initialize DorsaVel SDK with WiFi positioning
            DorsaVel.init(
                context = context,
                notificationTitle = "Delivery Tracking",
                notificationText = "Tracking delivery with precise WiFi positioning",
                onComplete = { result: Result<Unit> ->
                    result.onSuccess {
                        // The API key is set and the delivery started only inside this success
                        // branch. If init fails, neither call runs and only the error below is
                        // logged.
                        SDKLogger.i(TAG, "DorsaVel initialized successfully")

                        // Set API key
                        DorsaVel.setAPIKey("your-api-key-here")

                        // Start delivery tracking once initialization has succeeded
                        DorsaVel.startDeliveryByPlaceID(
                            placeId = placeId,
                            deliveryId = deliveryId,
                            onComplete = { deliveryResult: Result<String> ->
                                deliveryResult.onSuccess { message ->
                                    SDKLogger.i(TAG, "✅ Delivery tracking started: $message")
                                }
                                deliveryResult.onFailure { error: Throwable ->
                                    SDKLogger.e(TAG, "❌ Failed to start delivery tracking: ${error.message}")
                                }
                            }
                        )
                    }
                    result.onFailure { error: Throwable ->
                        SDKLogger.e(TAG, "Failed to initialize DorsaVel: ${error.message}")
                    }
                }
            )
        }

        /**
         * Stop delivery tracking and WiFi positioning
         */
        fun stopDeliveryWithIntegratedWifiPositioning(deliveryId: String) {
            // Logged before the stop call, so it appears even if stopDelivery throws.
            SDKLogger.i(TAG, "Stopping delivery tracking and WiFi positioning")
            
            // Stop delivery (this will also stop WiFi positioning)
            DorsaVel.stopDelivery(deliveryId)
            
            // Logged as soon as stopDelivery returns. No result or callback is checked, so this
            // line does not confirm that either stop took effect.
            SDKLogger.i(TAG, "✅ Both delivery tracking and WiFi positioning stopped")
        }

        /**
         * Example with address-based delivery
         */
        fun startDeliveryByAddress(
            context: Context,
            deliveryId: String,
            targetAddress: String
        ) {
            // Notification title and text use the SDK defaults
            DorsaVel.init(
                context = context,
                onComplete = { result: Result<Unit> ->
                    result.onSuccess {
                        // Runs after init succeeds and before the delivery starts. This example
                        // has no onFailure handlers, so a failed init or a failed start is never
                        // logged.
                        DorsaVel.setAPIKey("your-api-key-here")
                        
                        // Parse target address and start delivery
                        DorsaVel.startDeliveryByAddressType(
                            targetAddress = parseAddress(targetAddress),
                            deliveryId = deliveryId,
                            onComplete = { deliveryResult: Result<String> ->
                                deliveryResult.onSuccess {
                                    // These four lines run only when the delivery start succeeds.
                                    // Their text repeats the class documentation rather than
                                    // reporting what actually appeared on screen.
                                    SDKLogger.i(TAG, "Delivery started with integrated WiFi positioning")
                                    SDKLogger.i(TAG, "Two notifications will appear:")
                                    SDKLogger.i(TAG, "1. 'Delivery Tracking' - Regular sensor data")
                                    SDKLogger.i(TAG, "2. 'WiFi Positioning' - Aggressive WiFi scanning")
                                }
                            }
                        )
                    }
                }
            )
        }

        /**
         * Example with Plus Code delivery
         */
        fun startDeliveryByPlusCode(
            context: Context,
            deliveryId: String,
            plusCode: String
        ) {
            // Each example calls init itself. Omitting the notification arguments leaves the SDK
            // defaults in place.
            DorsaVel.init(
                context = context,
                onComplete = { result: Result<Unit> ->
                    result.onSuccess {
                        DorsaVel.setAPIKey("your-api-key-here")
                        
                        // Like the address example, this starts only after init succeeds and drops
                        // failures silently.
                        DorsaVel.startDeliveryByPlusCode(
                            plusCode = plusCode,
                            deliveryId = deliveryId,
                            onComplete = { deliveryResult: Result<String> ->
                                deliveryResult.onSuccess {
                                    SDKLogger.i(TAG, "Delivery started with Plus Code and integrated WiFi positioning")
                                }
                            }
                        )
                    }
                }
            )
        }

        // Helper function - would parse your address format; returns a fixed sample address
        private fun parseAddress(address: String): AddressType {
            return AddressType("123", "Main St", "", "City", "State", "12345")
        }
    }
}
