/*
 * Each createNativeModules call wraps the given context in a new ChatServiceModule, so the module
 * works against whatever context React Native or a test supplies; the tests take the list's single
 * entry.
 */
package one.leaper.twosomeone.chatservice

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * React Native 注册入口：提供 AndroidChatService 模块，没有 view manager。
 */
class ChatServicePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ChatServiceModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
