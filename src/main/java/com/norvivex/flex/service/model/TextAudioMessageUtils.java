/*
 * Changes a message's delivery state and reports it to the server over TCP, and trims text to its
 * first few words.
 */
package com.norvivex.flex.service.model;

import com.norvivex.flex.NorvivexProto;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.managers.connection.ConnectionManager;
import com.norvivex.flex.service.managers.user.UserManager;

public class TextAudioMessageUtils {

    public static void changeMessageState(TextAudioMessage message, @TextAudioMessage.MessageState int state) {
        int userId = ServiceManagers.get(UserManager.class).getCurrentUser().getId();
        User sender = message.getSender();
        int currentState = message.getState();
        // Acts only when the sender asked for state reports, the state actually changes, and the
        // message is not from the current user (a null sender counts as not from them). The state
        // is set first so that sendToNorvivex reads the new value.
        if (message.isRequested() && currentState != state && (sender == null || sender.getId() != userId)) {
            message.setState(state);

            sendToNorvivex(message);
        }
    }

    public static void sendToNorvivex(TextAudioMessage message) {
        // The outgoing TAMessage carries only the msgId and the state, whose int is passed to
        // State.valueOf as a proto number.
        NorvivexProto.TAMessage.Builder sendMessage = NorvivexProto.TAMessage.newBuilder();
        sendMessage
                .setMsgId(message.getMsgId())
                .setState(NorvivexProto.TAMessage.State.valueOf(message.getState()));

        ServiceManagers.get(ConnectionManager.class).sendTcpMessage(
                NorvivexProtocol.MessageType.TAMessage,
                sendMessage);
    }


    /**
     * A word is a run of letters or digits. The method stops at the character that ends the
     * wordsCount-th word and returns everything before it: "Hi, there you" with 2 gives "Hi,
     * there". Text with fewer words is returned whole, and a count of 0 or less behaves like 1.
     */
    public static String getSomeWords(String text, int wordsCount) {
        if(text == null) return "";
        boolean wordStarted = false;
        int i;
        for (i = 0; i < text.length();i++){
            char curChar = text.charAt(i);
            if(wordStarted){
                boolean finishWord = !(Character.isLetterOrDigit(curChar));
                if(finishWord){
                    wordsCount--;
                    if(wordsCount < 1) break;
                    wordStarted = false;
                }
            }
            else {
                wordStarted = Character.isLetterOrDigit(curChar);
            }
        }


        return text.substring(0,i);
    }
}
