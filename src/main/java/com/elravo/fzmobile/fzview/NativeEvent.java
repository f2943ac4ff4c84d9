package com.elravo.fzmobile.fzview;

/** Нативные события */
public enum NativeEvent {
    
    /** Нажата кнопка назад */
    NATIVE_BACK("BACK"),
    /** Изменение разрешения событий */
    NATIVE_CHANGE_ALLOW_OFFERS("CHANGE_ALLOW_PUSHES"),
    /** Отобразить страницу фанзая */
    NATIVE_SHOW_FUNZAY("SHOW_FUNZAY"),
    /** Изменение сетевого соединения */
    NATIVE_CHANGE_CONNECTION_STATE("CHANGE_CONNECTION_STATE"),
    /** Запуск SDK */
    NATIVE_SDK_START("SDK_START"),
    /** Приложение свернуто */
    NATIVE_SDK_PAUSE("SDK_PAUSE"),
    /** Приложение восстановлено */
    NATIVE_SDK_RESUME("SDK_RESUME"),
    /** Результаты инициализации */
    NATIVE_SDK_INIT("SDK_INIT"),
    /** Установить уровень игрока */
    NATIVE_SET_PLAYER_LEVEL("SET_PLAYER_LEVEL"),
    /** Зафиксировать факт читерства у игрока */
    NATIVE_SET_IS_CHEATER("SET_IS_CHEATER"),
    /** Сохранить платёж */
    NATIVE_SAVE_PAYMENT("SAVE_PAYMENT"),
    /** Обновить токен для пушей */
    NATIVE_UPDATE_PUSH_TOKEN("UPDATE_PUSH_TOKEN"),
    /** Вызов */
    NATIVE_CALL("CALL"),
    /** Показать нотификацию */
    NATIVE_SHOW_NOTIFICATION("SHOW_NOTIFICATION"),
    /** При появлении или скрытии софт-клавиатуры */
    NATIVE_SOFT_KEYBOARD("SOFT_KEYBOARD"),
    /** Прогресс скачивания файла */
    NATIVE_FILE_DOWNLOAD_PROGRESS("FILE_DOWNLOAD_PROGRESS");

    /**
     * The page knows an event only by this name, which can differ from the constant name, as with
     * NATIVE_CHANGE_ALLOW_OFFERS.
     */
    private final String wireName;

    private NativeEvent(String wireName) {
        this.wireName = wireName;
    }
    
    @Override
    public String toString() {
        // The result goes unquoted into FZ.Events.Dispatcher.trigger as a JS expression, so it
        // must stay a valid path on the page. Example: NATIVE_BACK gives
        // FZ.Constants.EVENTS.NATIVE.BACK.
        return "FZ.Constants.EVENTS.NATIVE." + wireName;
    }

}
