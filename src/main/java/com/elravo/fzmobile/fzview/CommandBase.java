package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.text.TextUtils;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.elravo.fzmobile.webview.FzWebView;

/**
 * Базовый класс для обработки JS-команд
 */
public abstract class CommandBase implements Runnable {

    /**
     * параметры команды
     */
    private JSONArray args;

    /**
     * имя команды
     */
    private String commandName;

    /**
     * контроллер, протащенный из {@link WebViewController}
     */
    private WebViewController controller;

    public final void start(WebViewController controller,
            String commandName,
            JSONArray args) {

        this.controller = controller;
        this.commandName = commandName;
        this.args = args;

        // A required count of 0, the default, turns the check off. When too few arguments arrive,
        // the command logs and returns without running, so its callback is never invoked.
        if (getRequiredArgCount() > 0 && getArgCount() < getRequiredArgCount()) {
            log(
                    Level.SEVERE,
                    MessageFormat
                    .format("Too few arguments passed. {0} required", getRequiredArgCount()));
            return;
        }

        // Deferred commands go through the controller's main-thread runner. It runs them inline
        // when already on the main thread and posts them otherwise. Other commands run on whatever
        // thread called start.
        if (isDeferred()) {
            getController().runOnMainThread(this);
        } else {
            execute();
        }

    }

    /**
     * @see #execute() Вызывается в случае {@link #isDeferred() отложенного выполнения}
     */
    @Override
    public final void run() {
        // Reached only for deferred commands, through the main-thread runner.
        execute();
    }

    /**
     * Выполнить действия в ответ на JS команду. Вызывается в случае
     * {@link #isDeferred() мгновенного выполнения} из контекста вызысвающего
     * потока. В случае {@link #isDeferred() отложенного выполнения}, вызывается
     * в главном потоке приложения
     */
    protected abstract void execute();

    /**
     * Отправить ответ в виде bool-значения
     * @param data ответ
     * @param callbackIndex порядковый номер аргумента, содержащего имя callback-функции
     */
    protected void respondBoolean(boolean data, int callbackIndex) {
        invokeCallback(Boolean.toString(data), callbackIndex);
    }

    /**
     * Отправить ответ в виде int-значения
     * @param data ответ
     * @param callbackIndex порядковый номер аргумента, содержащего имя callback-функции
     */
    protected void respondInt(int data, int callbackIndex) {
        invokeCallback(Integer.toString(data), callbackIndex);
    }

    /**
     * Отправить ответ в виде объекта
     * @param data ответ
     * @param callbackIndex порядковый номер аргумента, содержащего имя callback-функции
     */
    protected void respondObject(Object data, int callbackIndex) {
        // The value's toString is inserted as raw JS, so it must already be a valid literal, as
        // JSONObject and JSONArray text is. Text values belong in respondString.
        String dataSource = "null";
        if (data != null) {
            dataSource = data.toString();
        }
        invokeCallback(dataSource, callbackIndex);
    }

    /**
     * Отправить ответ в виде строки
     * @param data ответ
     * @param callbackIndex порядковый номер аргумента, содержащего имя callback-функции
     */
    protected void respondString(String data, int callbackIndex) {
        String dataSource = "null";
        if (data != null) {
            // Backslashes are doubled first, so the backslashes added later for quotes and
            // newlines are not doubled again. Example: a'b followed by a newline becomes 'a\'b\n'
            // as JS source. Carriage returns are dropped.
            dataSource = '\'' + data.replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "")
                    + '\'';
        }
        invokeCallback(dataSource, callbackIndex);
    }

    /**
     * получить параметр типа массив
     * @param index порядковый номер аргумента
     * @return параметр конечного метода
     */
    protected JSONArray getArray(int index) {
        // Indexes outside the argument list give null here, and false, 0 or null in the other
        // getters, instead of throwing.
        if (index < getArgCount() && index >= 0) {
            return args.optJSONArray(index);
        } else {
            return null;
        }
    }

    /**
     * получить параметр типа bool
     * @param index порядковый номер аргумента
     * @return параметр конечного метода
     */
    protected boolean getBoolean(int index) {
        if (index < getArgCount() && index >= 0) {
            return args.optBoolean(index);
        } else {
            return false;
        }
    }

    /**
     * получить параметр типа int
     * @param index порядковый номер аргумента
     * @return параметр конечного метода
     */
    protected int getInt(int index) {
        if (index < getArgCount() && index >= 0) {
            return args.optInt(index);
        } else {
            return 0;
        }
    }

    /**
     * получить параметр типа long
     * @param index порядковый номер аргумента
     * @return параметр конечного метода
     */
    protected long getLong(int index) {
        if (index < getArgCount() && index >= 0) {
            return args.optLong(index);
        } else {
            return 0;
        }
    }

    /**
     * получить параметр типа объект
     * @param index порядковый номер аргумента
     * @return параметр конечного метода
     */
    protected JSONObject getObject(int index) {
        if (index < getArgCount() && index >= 0) {
            return args.optJSONObject(index);
        } else {
            return null;
        }
    }

    /**
     * получить количество аргументов
     * @return количество аргументов
     */
    protected int getArgCount() {
        // args is null when the command JSON has no params array.
        if (args == null) {
            return 0;
        } else {
            return args.length();
        }
    }

    /**
     * получить параметр типа строка
     * @param index порядковый номер аргумента
     * @return параметр конечного метода
     */
    protected String getString(int index) {
        if (index < getArgCount() && index >= 0) {
            return args.optString(index);
        } else {
            return null;
        }
    }

    /**
     * получить имя команды
     * @return имя команды
     */
    protected String getCommandName() {
        return commandName;
    }

    /**
     * Получить контекст {@link FzView}
     * @return контекст {@link FzView}
     */
    protected Context getContext() {
        // Valid only after start has set the controller.
        return getFzView().getContext();
    }

    /**
     * Получить контроллер
     */
    protected WebViewController getController() {
        return controller;
    }

    /**
     * Получить вью
     */
    protected FzView getFzView() {
        return getController().getFzView();
    }

    /**
     * Получить требуемое количество аргументов
     */
    protected int getRequiredArgCount() {
        // Override to demand a minimum number of arguments. Any value of 0 or less skips the
        // check.
        return 0;
    }

    /**
     * Получить веб-вью
     * @return веб-вью контроллера
     */
    protected FzWebView getWebView() {
        return getController().getWebView();
    }

    /**
     * признак того, что команда должна {@link Runnable#run() запускать себя}
     * в главном потоке, т.е. отложенно.
     * @return
     *  true если отложенное выполнение. По умолчанию false
     */
    protected boolean isDeferred() {
        return false;
    }

    protected void log(Level level, String data) {
        log(level, data, null);
    }

    protected void log(Level level, String data, Throwable exception) {
        if (!TextUtils.isEmpty(data)) {
            // Empty or null messages are not logged. Longer ones are cut to their first 200
            // characters.
            Logger.getLogger("FzClient").log(level,
                    MessageFormat.format("FzClient.{0}: {1}",
                    getCommandName(),
                    data.substring(0, Math.min(data.length(), 200))),
                    exception);
        }
    }

    protected void postRunnable(Runnable runnable) {
        getController().runOnMainThread(runnable);
    }

    protected void dispatchEvent(String eventName, String arguments) {
        // The first argument becomes the script that is run, and the second becomes the name of
        // the JS event that confirms it. See WebViewController.addConfirmation.
        getFzView()
                .getBridge()
                .addConfirmation(eventName, arguments);
    }

    protected void showNotification(FzNotification notification) {
        getFzView().setNotification(notification);
    }

    private void invokeCallback(String data, int callbackIndex) {
        // A negative or out-of-range index, or an empty callback name, is only logged and nothing
        // is sent to the page.
        if (callbackIndex < getArgCount()) {
            String callbackId = getString(callbackIndex);
            if (!TextUtils.isEmpty(callbackId)) {

                if (data != null) {
                    // U+2028 and U+2029 are line terminators in JS source and would break a string
                    // literal, so they are emitted as escapes.
                    data = data.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                } else {
                    data = "null";
                }

                // Example: callback name cb and data 'ok' give ;cb('ok'); The leading semicolon
                // keeps the call apart from any preceding statement.
                String callbackSource = MessageFormat.format(";{0}({1});", callbackId, data);

                getController().runScript(callbackSource);

            } else {
                log(Level.SEVERE, "Callback is empty at index " + callbackIndex);
            }
        } else {
            log(Level.SEVERE, "Callback not found at index " + callbackIndex);
        }
    }

}
