package fennevio.apps.switchme.ipc

import java.io.DataInputStream
import java.io.DataOutputStream

// The Java stream helpers in the forms CommandHandler calls them (it imports StreamHolder.instance
// as StreamHolder, the object): statics as extensions, Response made through the object, and the
// status and line calls without data.
fun DataInputStream.readUtf(): String? = StreamUtils.readUtf(this)
fun DataOutputStream.writeUtf(s: String) = StreamUtils.writeUtf(this, s)

fun StreamHolder.Response() = StreamHolder.Response()
fun StreamHolder.Response.addOk() = addOk("")
fun StreamHolder.Response.writeOk() = writeOk("")
fun StreamHolder.Response.addLine() = addLine("")
