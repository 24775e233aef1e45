package agent;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import multime.MultiME;

public class AvatarForm extends Form implements CommandListener, Runnable
{
    private String account = null;

    public AvatarForm(String address)
    {
        super("Аватар " + address);
        account = address.substring(0, address.indexOf('@'));

        addCommand(AgentScreens.backCommand);
        addCommand(AgentScreens.updateCommand);
        setCommandListener(this);

        JAgent.display.setCurrent(this);

        startFetch();
    }

    private void startFetch()
    {
        Thread worker = new Thread(this);
        worker.start();
    }

    protected void paint(Graphics g)
    {
    }

    public synchronized void run()
    {
        HttpConnection http = null;
        InputStream in = null;
        deleteAll();
        try
        {
            http = (HttpConnection) MultiME.open(
                "http://avt.foto.mail.ru/mail/" + account + "/_mrimavatar",
                "agent.k");

            http.setRequestProperty("User-Agent", JAgent.appTitle);
            int statusCode = http.getResponseCode();

            if (statusCode != 200)
                throw new IOException("Код ответа HTTP: " + statusCode);

            in = http.openInputStream();
            http.getType();
            int fileSize = (int) http.getLength();

            append(Image.createImage(in));
            append(new StringItem("Размер (байт): ", String.valueOf(fileSize)));
        }
        catch (IOException ioe)
        {
            insert(0, new StringItem("Ошибка: ", ioe.getMessage()));
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception e)
            {
            }

            try
            {
                http.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        if (MultiME.previewCommandAction(this, c, d)) return;

        if (c == AgentScreens.backCommand)
        {
            SearchController.showCurrentResult();
        }
        else
        {
            startFetch();
        }
    }

    public static void staticSuperCleaningRoutine() {}
    public static void staticClinitSuperClone() {MultiME.classLoaded("agent.k");}

    static
    {
        MultiME.classLoaded("agent.k");
    }
}
