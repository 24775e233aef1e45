/*
 * Builds chat messages, SMS, status changes and contact-list edits as SearchRequest packets and
 * sends them. It also parses server replies, incoming messages and offline messages into
 * per-contact history and screen updates. Each instance is one message with its text, status mark
 * and time, while the static fields hold shared state. A sent chat message waits in
 * pendingMessages until handleMessageAck marks it and removes it; an SMS waits in pendingSms until
 * handleSmsStatus reports it. staticSuperCleaningRoutine nulls the shared state and
 * staticClinitSuperClone rebuilds it, so the second must run before the class is used again.
 */
package agent;

import java.util.Calendar;
import java.util.Vector;

import multime.MultiME;

public class MessageManager {
    static Vector pendingMessages; // Сообщения, на которые ещё не пришел ответ
    /**
     * Holds only the latest SMS; a second sendSms before the first status arrives replaces it, and
     * handleSmsStatus then reports the second text.
     */
    static MessageManager pendingSms;

    /**
     * Server request id that handleMessageAck compares against the acknowledged id.
     */
    int messageId = 0;
    /**
     * handleMessageAck passes this to contact.setMessageStatus together with the new status mark.
     */
    int localId = 0;
    Contact contact = null;

    String text = new String();
    /**
     * Marks: '!' sent and awaiting acknowledgement, '?' authorization request, ' ' plain or
     * delivered, '#' for ack status 32774, 'X' for any other nonzero ack status.
     */
    char status = ' ';
    boolean ackRequested = false;

    /**
     * Set only for incoming messages, as the hour, a colon and the minute run through
     * ByteUtil.padNumber.
     */
    String time = new String();

    /**
     * Entries are int pairs {position in text, index into ItemListCanvas.smileyCodes};
     * indexSmileys fills the list and nextSmileyMatch consumes it.
     */
    private static Vector smileyMatches;

    static {
        MultiME.classLoaded("agent.a");
        pendingMessages = new Vector();
        pendingSms = null;
        smileyMatches = new Vector();
        translitTable = new String[] { "a", "b", "v", "g", "d", "e",
                "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t",
                "u", "f", "h", "c", "ch", "sh", "sch", "`", "y", "'", "e", "yu",
                "ya" };
        currentName = null;
        currentNick = null;
        currentGroupId = 0;
        currentAction = 0;
        greetingPrefix = "Здравствуйте, это ";
        greetingSuffix = "Пожалуйста, добавьте меня в список Ваших контактов.";
    }

    public MessageManager() {}

    /**
     * Outgoing chat message; it keeps the '!' mark until an acknowledgement replaces it.
     */
    public MessageManager(String text, int messageId) {
        this.text = text;
        this.messageId = messageId;
        this.ackRequested = true;
        this.status = '!';
    }

    /**
     * Incoming message; authRequest true gives the '?' mark.
     */
    public MessageManager(String text, boolean authRequest) {
        this.text = text;
        this.status = authRequest ? '?' : ' ';
    }

    /**
     * Clears smileyMatches and records every occurrence of each code. After a hit the search
     * resumes past the code's end, so copies of one code never overlap, though different codes
     * may.
     */
    public static void indexSmileys(String s) {
        int i, j, k;
        smileyMatches.removeAllElements();
        for (j = 0; j < ItemListCanvas.smileyCodes.length; j++) {
            k = 0;
            // Example: code ":)" in "a:):)" records positions 1 and 3.
            while ((i = s.indexOf(ItemListCanvas.smileyCodes[j], k)) >= 0) {
                int[] match = { i, j };
                smileyMatches.addElement(match);
                k = i + ItemListCanvas.smileyCodes[j].length();
            }
        }
    }

    // Замена тегов смайликов на их текстовое представление
    public static String tagsToSmileys(String text) {
        int i, k;
        for (int j = 0; j < 42; j++) {
            k = 0;
            String tag = "<###20###img0" + ByteUtil.padNumber(String.valueOf(j)) + ">";
            while ((i = text.indexOf(tag, k)) >= 0) {
                int realIndex = j - 10;
                if (realIndex < 0)
                    realIndex += 42;
                // i + 16 skips the 13-character prefix, a two-character number and the closing
                // '>'.
                text = text.substring(0, i) + ItemListCanvas.smileyCodes[realIndex]
                        + text.substring(i + 16);
                // Resuming after the inserted code keeps the scan from rereading replaced text.
                k = i + ItemListCanvas.smileyCodes[realIndex].length();
            }
        }
        return text;
    }

    /**
     * Returns the recorded match with the smallest position at or after startPos and removes it,
     * so calls with an advancing startPos walk forward through the text. Returns null when no such
     * match is left.
     */
    private static int[] nextSmileyMatch(int startPos) {
        if (smileyMatches.size() == 0)
            return null;
        int[] nearestMatch = new int[2];
        nearestMatch[0] = Integer.MAX_VALUE;
        // Ищем первое возможное вхождение
        for (int i = 0; i < smileyMatches.size(); i++) {
            int[] match = (int[]) smileyMatches.elementAt(i);
            if (match[0] < nearestMatch[0]) {
                if ((match[0] >= startPos) && (match[0] < nearestMatch[0])) {
                    nearestMatch = match;
                } else {
                    // Если вхождение слева от startPos, удаляем
                    smileyMatches.removeElementAt(i--);
                }
            }
        }
        // Возможных вхождений больше нет
        if (nearestMatch[0] == Integer.MAX_VALUE)
            return null;
        smileyMatches.removeElement(nearestMatch);
        return nearestMatch;
    }

    /**
     * Replaces smiley codes with image tags and converts Cyrillic to single bytes. The message is
     * then listed as pending so its acknowledgement can be matched. Empty text sends nothing.
     */
    public static void sendMessage(Contact contact, String text, int flags) {
        // Формируем запрос
        String s;
        if (text.length() == 0)
            return;
        SearchRequest mp = new SearchRequest(4104);
        MessageManager messageData = new MessageManager(text, mp.requestId);
        messageData.contact = contact;
        indexSmileys(text);
        StringBuffer sb = new StringBuffer();
        int[] nextPos = null;
        int index = 0;
        // Заменяем смайлики на теги
        while ((nextPos = nextSmileyMatch(index)) != null) {
            if (nextPos[0] >= index) {
                sb.append(text.substring(index, nextPos[0]));
                // Code index c becomes tag number c + 10, and codes 32 to 41 wrap to 0 to 9;
                // tagsToSmileys applies the inverse.
                int imgId = nextPos[1] + 10;
                if (nextPos[1] > 31)
                    imgId = nextPos[1] - 32;
                // Continuing after the smiley keeps the next match from starting inside it.
                index = nextPos[0] + ItemListCanvas.smileyCodes[nextPos[1]].length();
                sb.append("<###20###img0").append(ByteUtil.padNumber(String.valueOf(imgId)))
                        .append(">");
            }
        }
        sb.append(text.substring(index));
        text = sb.toString();
        // Size is 4 for flags, 4 + email, 4 + text and 4 + 1 for the trailing " ", so 17 + email +
        // text. A 10-character email and 5-character text need 32 bytes.
        mp.payload = new byte[17 + contact.email.length() + text.length()];
        ByteUtil.writeInt(mp.payload, 0, flags);
        ByteUtil.writeString(mp.payload, 4, contact.email);
        // 8 is the 4-byte flags plus the 4 length bytes before the email.
        int pos = 8 + contact.email.length();
        // Перевод кириллицы из Unicode в однобайтовую кодировку Windows
        StringBuffer buffer = new StringBuffer();
        char newChar;
        for (int j = 0; j < text.length(); j++) {
            char curr = text.charAt(j);
            // Shifting 0x410..0x44F down by 848 gives 0xC0..0xFF, the Windows-1251 codes; 'А'
            // 0x410 becomes 0xC0. Ё and ё lie outside this range and pass through unchanged. Each
            // char maps to one char, so the size reserved above still fits.
            if (curr >= 0x410 && curr <= 0x44F) {
                newChar = (char) (curr - 848);
                buffer.append(newChar);
            } else {
                buffer.append(curr);
            }
        }
        s = buffer.toString();
        ByteUtil.writeString(mp.payload, pos, s);
        pos += 4 + text.length();
        ByteUtil.writeString(mp.payload, pos, " ");
        // the status may come back before send returns: it waits until the message is listed
        synchronized (pendingMessages) {
            // With status 0 nothing is sent, but the message is still listed below.
            if (Session.status != 0)
                Session.connection.send(mp);
            // With bit 8 set the message is neither kept as pending nor added to the contact's
            // history, so no acknowledgement is tracked for it.
            if ((flags & 8) == 0) {
                messageData.messageId = mp.requestId;
                pendingMessages.addElement(messageData);
                contact.addMessage(messageData, false);
            }
        }
    }

    /**
     * 32 Latin spellings in alphabet order from А to Я, indexed by transliterate.
     */
    static String[] translitTable;

    /**
     * Capitals take the whole entry upper-cased, so 'Ж' (index 6) becomes "ZH", while Ё becomes
     * "Yo". Characters outside Cyrillic are copied as they are.
     */
    public static String transliterate(String text) {
        StringBuffer s = new StringBuffer();
        char ch;
        for (int i = 0; i < text.length(); i++) {
            ch = text.charAt(i);
            if ((ch >= 'А') && (ch <= 'Я')) {
                // ch - 848 - 192 equals ch - 0x410, giving 0 for А through 31 for Я.
                s.append(translitTable[ch - 848 - 192].toUpperCase());
            } else if ((ch >= 'а') && (ch <= 'я')) {
                // ch - 848 - 224 equals ch - 0x430, giving 0 for а.
                s.append(translitTable[ch - 848 - 224]);
            } else if (ch == 'Ё') {
                s.append("Yo");
            } else if (ch == 'ё') {
                s.append("yo");
            } else {
                s.append(text.charAt(i));
            }
        }
        return s.toString();
    }

    /**
     * Sends an SMS to phoneNumber with "+" prepended; empty text sends nothing.
     */
    public static synchronized void sendSms(Contact contact, String phoneNumber, String text) {
        // Формируем запрос
        if (text.length() == 0)
            return;
        SearchRequest mp = new SearchRequest();
        mp.requestType = 4153;
        // 4 for the zero int, 4 + 1 + phone length for the prefixed number and 4 + text length,
        // totalling 13 + phone + text.
        mp.payload = new byte[13 + phoneNumber.length() + text.length()];
        ByteUtil.writeInt(mp.payload, 0, 0);
        ByteUtil.writeString(mp.payload, 4, "+" + phoneNumber);
        // 9 is 4 for the int, 4 length bytes and 1 for the "+".
        int pos = 9 + phoneNumber.length();
        ByteUtil.writeString(mp.payload, pos, text);
        // set before sending, the answer may come back at once
        pendingSms = new MessageManager(text, mp.requestId);
        Session.connection.send(mp);
    }

    /**
     * Layout: id at 0, flags at 4, sender length at 8, sender at 12, text length at 12 + length
     * and text at 16 + length. Bit 0x400 marks a typing notice instead of a message.
     */
    public static void handleIncoming(byte[] packet) {
        int msgId = ByteUtil.readInt(packet, 0);
        int flags = ByteUtil.readInt(packet, 4);
        int length = ByteUtil.readInt(packet, 8);
        // Ensures the sender and the second length field fit; a 40-byte packet allows a sender of
        // at most 24 bytes.
        if (length < 0 || length > packet.length - 16)
            return;
        String from = ByteUtil.readString(packet, 12, length);
        int dataLength = ByteUtil.readInt(packet, 12 + length);
        // Ensures the text fits after the sender; a 40-byte packet with a 10-byte sender leaves at
        // most 14 bytes.
        if (dataLength < 0 || dataLength > packet.length - 16 - length)
            return;
        String message = ByteUtil.readString(packet, 16 + length, dataLength);
        // Отправляем подтверждение получения, если флаг 4 не установлен
        if ((flags & 4) == 0) {
            SearchRequest reply = new SearchRequest();
            reply.requestType = 4113;
            // Sender string with its 4 length bytes, then the 4-byte message id.
            reply.payload = new byte[4 + 4 + from.length()];
            ByteUtil.writeString(reply.payload, 0, from);
            ByteUtil.writeInt(reply.payload, 4 + from.length(), msgId);
            Session.connection.send(reply);
        }
        if ((flags & 0x400) == 0) {
            MessageManager messageData = new MessageManager(message, (flags & 8) != 0);
            Contact senderContact = ContactManager.findContactByName(from);
            // An unknown sender gets a new contact only when '@' appears after its first
            // character; otherwise the message is kept only if a contact by that name exists.
            if ((senderContact == null) && (from.indexOf('@') > 0)) {
                senderContact = ContactManager.createContact(from);
            }
            Calendar c = Calendar.getInstance();
            messageData.time = new StringBuffer().append(c.get(Calendar.HOUR_OF_DAY))
            .append(":").append(ByteUtil.padNumber(String.valueOf(c.get(Calendar.MINUTE)))).toString();
            if (senderContact != null) {
                senderContact.addMessage(messageData, true);
            }
            // Senders with no '@' get an alert, whether or not a contact was found for them.
            if (from.indexOf('@') < 0) {
                AgentScreens.showAlert(from, message);
            }
        } else {
            // Пришла информация о том, что наш собеседник печатает
            Contact c = ContactManager.findContactByName(from);
            if (c != null) {
                // The notice time is stored on the contact, and the open chat or contact list is
                // redrawn so it can show the typing state.
                c.typingTime = System.currentTimeMillis();
                try {
                    if ((JAgent.display.getCurrent() == AgentScreens.chatScreen)
                            && (AgentScreens.currentContact == c)) {
                        AgentScreens.showChat(true);
                    } else if (JAgent.display.getCurrent() == AgentScreens.contactList) {
                        AgentScreens.showContactList(true);
                    }
                } catch (Exception e) {
                    // Any exception while redrawing falls back to the main menu.
                    AgentScreens.showMainMenu();
                }
            }
        }
    }

    /**
     * Finds the pending message with this id and turns the server status into a mark. It then
     * updates the contact's copy, removes the message and redraws the chat if that contact's chat
     * is on screen. An unknown id changes nothing.
     */
    public static synchronized void handleMessageAck(int messageId, int status) {
        MessageManager message = null;
        // Uses the same lock as sendMessage, so an acknowledgement is handled only after the
        // message is listed.
        synchronized (pendingMessages) {
            // Проходимся по списку всех сообщений, ожидающих отправки, и
            // ищем для него ответ
            for (int i = 0; i < pendingMessages.size(); i++) {
                message = (MessageManager) pendingMessages.elementAt(i);
                if (message.messageId == messageId) {
                    switch (status) {
                    case 0:
                        message.status = ' ';
                        break;
                    case 32774:
                        message.status = '#';
                        break;
                    default:
                        message.status = 'X';
                    }
                    // Помечаем на экране чата статус доставки сообщения
                    message.contact.setMessageStatus(message.localId, message.status);
                    // Removing at i and then breaking ends the loop, so the shifted indices are
                    // never read.
                    pendingMessages.removeElementAt(i);
                    if ((JAgent.display.getCurrent() == AgentScreens.chatScreen)
                            && (AgentScreens.currentContact == message.contact)) {
                        AgentScreens.showChat(false);
                    }
                    break;
                }
            }
        }
    }

    public static synchronized void handleSmsStatus(int status) {
        MessageManager sms = pendingSms;
        if (sms == null)
            return;
        // The field is checked again under the lock, so one SMS produces only one alert.
        synchronized (sms) {
            if (pendingSms != null) {
                AgentScreens.showAlert("Статус отправки СМС", pendingSms.text
                        + "\n\nСтатус: " + status);
                pendingSms = null;
            }
        }
    }

    /**
     * Adds an offline message to the sender's history. It is acknowledged by echoing the packet's
     * first 8 bytes in a type 4126 request.
     */
    public static synchronized void handleOfflineMessage(byte[] packet) {
        String s = null, email = new String(), boundary = new String();
        int pos = 0, index = 0;
        int length = ByteUtil.readInt(packet, 8);
        if (length < 0 || length > packet.length - 12)
            return;
        String text = ByteUtil.readString(packet, 12, length);
        int flags = 0;
        try {
            do {
                // Headers are '\n'-separated "Name: value" lines up to the first empty line; each
                // value starts two characters after the colon.
                index = text.indexOf(10, pos);
                s = text.substring(pos, index);
                pos = index + 1;
                index = s.indexOf(':');
                if (index > 0) {
                    String name = s.substring(0, index);
                    if (name.compareTo("From") == 0) {
                        email = s.substring(index + 2);
                    } else if (name.compareTo("X-MRIM-Flags") == 0) {
                        // The flags value is hexadecimal; "8" sets bit 8 and marks an
                        // authorization request.
                        flags = Integer.parseInt(s.substring(index + 2), 16);
                    } else if (name.compareTo("Boundary") == 0) {
                        boundary = s.substring(index + 2);
                    }
                }
            } while (s.length() != 0);
            // The body runs from after the empty line to two characters before the first
            // occurrence of the boundary.
            s = text.substring(pos, text.indexOf(boundary, pos) - 2);
        } catch (Exception e) {
        }
        // If parsing threw, the values read before the failure are used as they stand.
        MessageManager messageData = new MessageManager(s,
                (flags & 8) != 0);
        Contact senderContact = ContactManager.findContactByName(email);
        // Unlike handleIncoming, the sender gets a contact even without '@'.
        if (senderContact == null)
            senderContact = ContactManager.createContact(email);
        senderContact.addMessage(messageData, true);
        SearchRequest reply = new SearchRequest();
        reply.requestType = 4126;
        reply.payload = new byte[8];
        for (int j = 0; j < 8; j++)
            reply.payload[j] = packet[j];
        Session.connection.send(reply);
    }

    /**
     * Authorizes the current chat contact, then keeps only the low 24 bits of its status, so
     * 0x80000001 becomes 0x000001.
     */
    public static void authorizeCurrentContact() {
        SearchRequest request = new SearchRequest(4128);
        request.payload = new byte[4 + AgentScreens.currentContact.email
                .length()];
        ByteUtil.writeString(request.payload, 0, AgentScreens.currentContact.email);
        Session.connection.send(request);
        AgentScreens.currentContact.status &= 0xFFFFFF;
    }

    public static void setStatus(int userStatus) {
        SearchRequest request = new SearchRequest(4130);
        request.payload = new byte[4];
        Session.status = userStatus;
        if (Session.isConnected()) {
            // Session.status was just set to 3, so 0x80000003 is sent.
            if (userStatus == 3)
                userStatus = Session.status | 0x80000000;
            ByteUtil.writeInt(request.payload, 0, userStatus);
            Session.connection.send(request);
            AgentScreens.showMainMenu();
        } else {
            // Not connected: the payload is dropped and Session.connect runs with the status
            // stored above.
            Session.connect();
        }
    }

    private static String greetingPrefix;
    private static String greetingSuffix;

    /**
     * Encodes the int 2, the nickname and a greeting that names the nickname and login. The
     * nickname defaults to "USER" when the setting is missing.
     */
    public static String buildAuthRequest() {
        String nickname = ByteUtil.getSetting(Session.params, "MRIM.NICKNAME", "USER");
        String greeting = greetingPrefix + nickname
                + " [" + AgentScreens.userLogin + "]. "
                + greetingSuffix;
        // 4 for the int plus 4 + length for each of the two strings: 12 + greeting + nickname.
        byte[] userInfo = new byte[12 + greeting.length() + nickname.length()];
        ByteUtil.writeInt(userInfo, 0, 2);
        int index = 4;
        index += 4 + ByteUtil.writeString(userInfo, index, nickname);
        index += 4 + ByteUtil.writeString(userInfo, index, greeting);
        return Encoder.encode(userInfo);
    }

    /**
     * Arguments of the last edit request, read by the result handlers; a new request overwrites
     * them even if an earlier reply is still due.
     */
    private static String currentName;
    private static String currentNick;
    private static int currentGroupId;
    private static int currentAction;

    /**
     * Sends an add request (type 4121) and saves email, name, group and action for
     * handleAddContactResult. Does nothing when Session.status is 0.
     */
    public static void sendEditContact(int action, int groupId, String email,
            String name, String phone, boolean authorized) {
        if (Session.status == 0)
            return;
        WaitScreen.show();
        SearchRequest request = new SearchRequest(4121);
        String authRequest = buildAuthRequest();
        // 8 for the two ints, 4 length bytes for each of the four strings (16), plus the string
        // lengths.
        request.payload = new byte[24 + email.length() + name.length()
                + authRequest.length() + phone.length()];
        ByteUtil.writeInt(request.payload, 0, action);
        ByteUtil.writeInt(request.payload, 4, groupId);
        int index = 8;
        index += 4 + ByteUtil.writeString(request.payload, index, email);
        index += 4 + ByteUtil.writeString(request.payload, index, name);
        index += 4 + ByteUtil.writeString(request.payload, index, phone);
        ByteUtil.writeString(request.payload, index, authRequest);
        Session.connection.send(request);
        currentName = email;
        currentNick = name;
        currentGroupId = groupId;
        currentAction = action;
    }

    /**
     * On success, an action without bit 2 adds or refreshes the contact: AUTH_GROUP with status 1,
     * or PHONE_GROUP with status 0 when the email is "phone". Action 2 adds a group labelled with
     * the saved email field. Other actions with bit 2 set change nothing.
     */
    public static void handleAddContactResult(int status, int contactId) {
        String results = errorText(status);
        if (status == 0) {
            try {
                if ((currentAction & 2) == 0) {
                    Contact contact = ContactManager.findContactByName(currentName);
                    if (contact == null) {
                        contact = new Contact(contactId);
                        ContactManager.contacts.addElement(contact);
                    }
                    contact.email = currentName;
                    contact.nick = currentNick;
                    contact.flags = 0;
                    contact.status = 1;
                    contact.groupId = ContactManager.AUTH_GROUP;
                    if (contact.email.equals("phone")) {
                        contact.groupId = ContactManager.PHONE_GROUP;
                        contact.status = 0;
                    }
                } else if (currentAction == 2) {
                    ContactManager.groups.addElement(new ContactEntry(contactId, 0,
                            currentName));
                }
            } catch (Exception e) {
            }
            // Reached even when the update threw. A shown search redisplays its current result;
            // otherwise the contact list is rebuilt with the menu cleared.
            if (SearchController.searchResults != null)
                SearchController.showCurrentResult();
            else {
                AgentScreens.contactMenu = null;
                AgentScreens.showContactList(false);
            }
        } else {
            AgentScreens.showAlert("Ошибка запроса",
                    currentName + ": " + results);
        }
    }

    /**
     * Maps server codes 1 to 6 to messages; 0 and any other code give an empty string.
     */
    private static String errorText(int status) {
        String results = new String();
        switch (status) {
        case 0:
            break;
        case 1:
            results = "Переданные данные были некорректны";
            break;
        case 2:
            results = "Произошла внутренняя ошибка сервера";
            break;
        case 3:
            results = "Пользователь не существует";
            break;
        case 4:
            results = "Некорректное имя пользователя";
            break;
        case 5:
            results = "Уже есть в контакт-листе";
            break;
        case 6:
            results = "Не больше 20-ти групп";
            break;
        }
        return results;
    }

    /**
     * Sends a modify request (type 4123) with an empty third string. It saves name, value, group
     * and action for handleModifyContactResult and does nothing when Session.status is 0.
     */
    public static void sendContactChange(int contactId, int action,
            int groupId, String name, String value) {
        if (Session.status == 0)
            return;
        WaitScreen.show();
        SearchRequest request = new SearchRequest(4123);
        // 12 for the three ints plus 4 length bytes for each of three strings: 24 + name + value.
        request.payload = new byte[24 + name.length() + value.length()];
        ByteUtil.writeInt(request.payload, 0, contactId);
        ByteUtil.writeInt(request.payload, 4, action);
        ByteUtil.writeInt(request.payload, 8, groupId);
        int index = 12;
        index += 4 + ByteUtil.writeString(request.payload, index, name);
        index += 4 + ByteUtil.writeString(request.payload, index, value);
        index += 4 + ByteUtil.writeString(request.payload, index, new String());
        Session.connection.send(request);
        currentName = name;
        currentNick = value;
        currentGroupId = groupId;
        currentAction = action;
    }

    /**
     * Sends action when that bit is clear in listFlags, otherwise action 0, which on success
     * resets listFlags to 0. Flags 4 with action 4 sends 0; flags 0 with action 8 sends 8.
     */
    public static void toggleListFlag(int action) {
        int actionToSend = 0;
        if ((AgentScreens.currentContact.listFlags & action) == 0)
            actionToSend = action;
        // Email and nick go as name and value, so success leaves the nickname unchanged.
        sendContactChange(AgentScreens.currentContact.id, actionToSend,
                AgentScreens.currentContact.groupId,
                AgentScreens.currentContact.email,
                AgentScreens.currentContact.nick);
    }

    /**
     * Applies a successful change to the current contact or group according to the saved action,
     * then redraws the lists or the contact list; failure shows an alert.
     */
    public static void handleModifyContactResult(int status) {
        String results = errorText(status);
        if (status == 0) {
            // 0 updates nick and group, clears list flags and restores a hidden contact; 1 deletes
            // the contact and its history.
            if (currentAction == 0) {
                AgentScreens.currentContact.nick = currentNick;
                AgentScreens.currentContact.groupId = currentGroupId;
                AgentScreens.currentContact.listFlags = 0;
                if (ContactManager.hiddenContacts.contains(AgentScreens.currentContact)) {
                    ContactManager.hiddenContacts.removeElement(AgentScreens.currentContact);
                    ContactManager.contacts.addElement(AgentScreens.currentContact);
                }
            } else if (currentAction == 1) {
                AgentScreens.currentContact.clearHistory();
                ContactManager.contacts.removeElement(AgentScreens.currentContact);
                ContactManager.hiddenContacts.removeElement(AgentScreens.currentContact);
            } else if (currentAction == 4) {
                // the flags sent replace the server's: one list at a time
                AgentScreens.currentContact.listFlags = 4;
            } else if (currentAction == 8) {
                AgentScreens.currentContact.listFlags = 8;
            } else if (currentAction == 16) {
                // 16 also moves the contact from the visible list to the hidden one.
                AgentScreens.currentContact.listFlags = 16;
                ContactManager.contacts.removeElement(AgentScreens.currentContact);
                ContactManager.hiddenContacts.addElement(AgentScreens.currentContact);
            }
            // After subtracting, action 2 renames the current group to the saved name and action 3
            // removes it; neither matches the contact branches above.
            if ((currentAction & 2) != 0) {
                // Бит 2 означает, что действие производилось с группой
                currentAction -= 2;
                if (currentAction == 0) {
                    AgentScreens.currentGroup.label = currentName;
                } else if (currentAction == 1) {
                    ContactManager.groups.removeElement(AgentScreens.currentGroup);
                }
            }
            if (AgentScreens.listsMode != AgentScreens.LISTS_MENU) {
                AgentScreens.showLists(AgentScreens.listsMode);
            } else {
                AgentScreens.showContactList(false);
                AgentScreens.contactMenu = null;
            }
        } else {
            AgentScreens.showAlert("Ошибка запроса",
                    currentName + ": " + results);
        }
    }

    /**
     * Repeats the static initializer, restoring every shared field with an empty pending list.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("agent.a");
        pendingMessages = new Vector();
        pendingSms = null;
        smileyMatches = new Vector();
        translitTable = new String[] { "a", "b", "v", "g", "d", "e",
                "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p", "r", "s", "t",
                "u", "f", "h", "c", "ch", "sh", "sch", "`", "y", "'", "e", "yu",
                "ya" };
        currentName = null;
        currentNick = null;
        currentGroupId = 0;
        currentAction = 0;
        greetingPrefix = "Здравствуйте, это ";
        greetingSuffix = "Пожалуйста, добавьте меня в список Ваших контактов.";
    }

    /**
     * Until staticClinitSuperClone runs, calls that touch these fields throw NullPointerException;
     * sendMessage fails at once in indexSmileys.
     */
    public static void staticSuperCleaningRoutine() {
        pendingMessages = null;
        pendingSms = null;
        smileyMatches = null;
        translitTable = null;
        currentName = null;
        currentNick = null;
        currentGroupId = 0;
        currentAction = 0;
        greetingPrefix = null;
        greetingSuffix = null;
    }
}
