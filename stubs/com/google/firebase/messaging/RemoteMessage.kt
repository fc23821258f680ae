// Stand-in for Firebase Cloud Messaging's RemoteMessage: the data of a delivered push.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
