package com.selmetix.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmetix.ui.model.HudJson;
import com.selmetix.ui.model.HudLayout;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** In a 4:3 layout the viewport is 640x480 at x 107; an element at .5/.5/.25/.125 is the box 427..587 x 240..300. */
class HudTest {
    static String open(String id, String... elements) {
        return "recv selmetix:hud s:open s:{\"id\":\"" + id + "\",\"title\":\"Sign%20in\",\"aspect\":1.3333333,\"elements\":["
                + String.join(",", elements) + "]}";
    }

    static String el(String id, String type, double x, double y, String more) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"x\":" + x + ",\"y\":" + y + ",\"w\":0.25,\"h\":0.125" + more + "}";
    }

    static BufferedImage shot(Game g) throws Exception {
        File f = File.createTempFile("shot", ".png");
        g.play("shot " + f);
        return ImageIO.read(f);
    }

    @Test
    void startRegistersBothChannelsAndTheThreeListeners() throws Exception {
        Game g = new Game().play();
        Map<?, ?> receivers = (Map<?, ?>) g.get("net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking", "receivers");
        assertEquals(List.of("selmetix:hud", "selmetix:vac"), receivers.keySet().stream().map(Object::toString).sorted().toList());
        String events = "net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents";
        for (Object event : List.of(g.get(events, "JOIN"), g.get(events, "DISCONNECT"),
                g.get("net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents", "END_CLIENT_TICK"))) {
            assertEquals(1, ((List<?>) event.getClass().getField("listeners").get(event)).size());
        }
    }

    @Test
    void joinSendsTheHudHello() throws Exception {
        assertEquals(List.of("send selmetix:hud hello 1.1.0-1.20.1 1.20.1"), new Game().play("join", "tick").sent("selmetix:hud"));
    }

    @Test
    void openShowsTheLayoutInTheLetterboxedViewport() throws Exception {
        Game g = new Game().play("join", "tick", open("L", el("b", "button", 0.5, 0.5, "")), "tick");
        assertTrue(g.lines.contains("screen Sign in"));
        BufferedImage img = shot(g);
        assertEquals(0xFF000000, img.getRGB(100, 240));
        int panel = img.getRGB(110, 240);
        assertNotEquals(0xFF000000, panel);
        assertNotEquals(panel, img.getRGB(430, 245));
        assertEquals(panel, img.getRGB(420, 245));
    }

    @Test
    void typedTextGoesToTheFocusedFieldAndAClickSendsTheFields() throws Exception {
        Game g = new Game().play("join", "tick", open("L",
                        el("pw", "input", 0.25, 0.1, ",\"field\":\"secret\",\"password\":true"),
                        el("name", "input", 0.25, 0.3, ""), el("go", "button", 0.5, 0.5, "")),
                "tick", "type abc", "click 300 165", "type ***", "click 430 245");
        assertEquals(List.of("send selmetix:hud click L go {\"secret\":\"abc\",\"name\":\"***\"}"), g.sent("selmetix:hud click"));
        BufferedImage img = shot(g);
        for (int y = 0; y < 20; y++) {
            for (int x = 267; x < 427; x++) assertEquals(img.getRGB(x, 159 + y), img.getRGB(x, 63 + y), x + "," + y);
        }
    }

    @Test
    void enterClicksTheFirstLoginOrRegisterButton() throws Exception {
        Game g = new Game().play("join", "tick", open("L",
                el("cancel", "button", 0, 0, ",\"commands\":[\"hud:close\"]"),
                el("reg", "button", 0, 0.5, ",\"commands\":[\"AUTH:REGISTER\"]"),
                el("log", "button", 0.5, 0.5, ",\"commands\":[\"login\"]")), "tick", "key 257");
        assertEquals(List.of("send selmetix:hud click L reg {}"), g.sent("selmetix:hud click"));
    }

    @Test
    void escapeSendsCloseButAServerCloseSendsNothing() throws Exception {
        Game g = new Game().play("join", "tick", open("L"), "tick", "key 256");
        assertEquals(List.of("send selmetix:hud close L"), g.sent("selmetix:hud close"));
        assertEquals("screen none", g.lines.get(g.lines.size() - 1));
        g.play(open("M"), "tick", "recv selmetix:hud s:close", "tick");
        assertEquals(List.of("screen Sign in", "screen none"), g.lines.subList(g.lines.size() - 2, g.lines.size()));
        assertEquals(1, g.sent("selmetix:hud close").size());
    }

    @Test
    void backgroundAndElementImagesAreDownloadedAndDrawn() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int rgb : new int[] {0xFF0000, 0x00FF00}) {
            BufferedImage png = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
            IntStream.range(0, 4).forEach(i -> png.setRGB(i % 2, i / 2, rgb));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(png, "png", bytes);
            server.createContext("/" + rgb + ".png", ex -> {
                ex.sendResponseHeaders(200, bytes.size());
                ex.getResponseBody().write(bytes.toByteArray());
                ex.close();
            });
        }
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Game g = new Game().play("join", "tick", open("L", el("img", "image", 0.5, 0.5, ",\"image\":\"" + base + "65280.png\""))
                    .replace("\"elements\"", "\"background\":\"" + base + "16711680.png\",\"elements\""), "tick", "wait 1000", "tick 2");
            assertEquals(2, g.lines.stream().filter(l -> l.startsWith("texture guardianui:dyn/")).count());
            BufferedImage img = shot(g);
            assertEquals(0xFFFF0000, img.getRGB(110, 10));
            assertEquals(0xFF00FF00, img.getRGB(430, 245));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void warnShowsAColoredChatLineWithoutNul() throws Exception {
        String hex = HexFormat.of().formatHex("&aHe\0llo".getBytes());
        Game g = new Game().play("join", "recv selmetix:vac s:warn x:" + hex, "tick");
        assertTrue(g.lines.contains("chat §aHello"));
    }

    @Test
    void cfgReqSendsTheProtocolVersion() throws Exception {
        Game g = new Game().play("join", "tick");
        g.call("com.selmetix.ui.net.VacNetworking", "sendCfgReq");
        assertEquals(List.of("send selmetix:vac cfg_req 1.1.0-r20260807y"), g.sent("selmetix:vac cfg_req"));
    }

    @Test
    void joinAndDisconnectResetEveryProbeAndTheRuntime() throws Exception {
        String on = Game.cfg(true, true, true, true, true, true, "");
        Game g = new Game().play(Game.TRUSTED);
        for (String step : List.of("disconnect", "join")) {
            g.play(on, step, "tick");
            assertFalse((Boolean) g.call("com.selmetix.ui.vac.VacRuntime", "glowEnabled"), step);
            for (String probe : List.of("FreeCamProbe", "GlowEspProbe", "GlowStripProbe", "StorageEspDetector")) {
                assertFalse((Boolean) g.get("com.selmetix.ui.vac." + probe, "enabled"), step + " " + probe);
            }
        }
    }

    @Test
    void clicksHitTheTopClickableElementWithInclusiveEdges() throws Exception {
        Game g = new Game().play("join", "tick", open("L", el("b1", "button", 0.5, 0.5, ""),
                el("lab", "label", 0.5, 0.5, ",\"commands\":[\"x\"]"), el("top", "image", 0.7, 0.5, "")),
                "tick", "click 430 245", "click 430 300", "click 430 301", "click 570 250");
        assertEquals(List.of("b1", "b1", "top"), g.sent("selmetix:hud click").stream().map(l -> l.split(" ")[4]).toList());
    }

    @Test
    void textColorsAreRgbOrArgbAndWhiteWhenMalformed() throws Exception {
        Game g = new Game().play("join", "tick", open("L",
                el("a", "label", 0, 0, ",\"text\":\"WWW\",\"color\":\"#00FF00\""),
                el("b", "label", 0, 0.25, ",\"text\":\"WWW\",\"color\":\"FF0000FF\""),
                el("c", "label", 0, 0.5, ",\"text\":\"WWW\",\"color\":\"#12\"")), "tick");
        BufferedImage img = shot(g);
        int[] expected = {0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        for (int i = 0; i < 3; i++) {
            int top = i * 120;
            boolean found = false;
            for (int y = top; y < top + 60; y++) {
                for (int x = 107; x < 267; x++) found |= img.getRGB(x, y) == expected[i];
            }
            assertTrue(found, "label " + i);
        }
    }

    @Test
    void layoutJsonDefaultsClampsAndEscapes() {
        HudLayout l = HudJson.parse("{\"title\":\"say \\\"hi\\\"\",\"bg_fps\":99,\"aspect\":9,\"elements\":[{\"password\":true},"
                + "{\"type\":\"INPUT\",\"commands\":[\" a \",\"\"]},{\"text\":\"x\",\"y\":0.2,\"x\":0.9}]}");
        assertEquals("main", l.id);
        assertEquals("say \"hi\"", l.title);
        assertEquals(30, l.bgFps);
        assertEquals(16.0 / 9.0, l.aspect);
        assertEquals("image", l.bgType);
        HudLayout.HudElement first = l.elements.get(0);
        assertEquals(List.of("el0", "button", "el0", "#FFFFFF"), List.of(first.id, first.type, first.field, first.color));
        assertEquals(List.of(0.1, 0.05), List.of(first.w, first.h));
        assertTrue(first.password);
        assertEquals(List.of("el1", "input", "[a]"), List.of(l.elements.get(1).id, l.elements.get(1).type, l.elements.get(1).commands.toString()));
        assertEquals(0.9, l.elements.get(2).x);
        assertEquals(10, HudJson.parse("{\"bg_fps\":0}").bgFps);
    }
}
