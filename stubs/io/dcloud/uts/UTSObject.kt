// Stand-ins for the runtime's object types: UTSObject, UTSJSONObject and the JsonNotNull marker.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject : UTSObject()

annotation class JsonNotNull
