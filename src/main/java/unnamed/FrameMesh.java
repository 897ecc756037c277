/*
 * Builds one textured quad with M3G and animates it by rewriting its texture coordinates, leaving
 * the vertices unchanged. initMesh must run before renderFrame, because renderFrame reads the
 * static mesh and, on its first call, caches that mesh's texture-coordinate array in a static
 * field. Each render writes the chosen frame's four UV pairs into that shared array and then
 * draws. The frames are four 64-texel-wide columns across the 0–255 texture range, and the index
 * wraps modulo 4, so index 5 draws the second column.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * 单帧动画网格类
 * 通过修改纹理UV坐标实现帧动画，而非修改几何顶点
 */
public final class FrameMesh {
    // 单帧动画网格
    private static Mesh mesh;
    // 纹理坐标缓存，用于动态修改帧动画
    private static VertexArray texCoords;

    /**
     * 初始化帧动画网格
     * 创建包含顶点位置、纹理坐标、索引缓冲区和外观属性的Mesh对象
     */
    public static void initMesh() {
        try {
            // The mesh is built only on the first successful call; later calls reuse it.
            if (mesh == null) {
                // 构建帧动画网格，纹理ID 1234，缩放因子5.0f
                mesh = buildMesh(1234, PolygonMode.CULL_NONE, 5, positions, Texture2D.FUNC_REPLACE);
            }
        } catch (Exception e) {
            // If building throws, mesh stays null and a later initMesh call tries again.
            e.printStackTrace();
        }
    }

    // 帧动画顶点位置数据：定义一个矩形的四个顶点坐标
    public static final short[] positions = {
        (short) -30, (short) -30, (short) -60,  // 顶点1
        (short) -30, (short) -30, (short) -180, // 顶点2
        (short) -30, (short)  30, (short) -180, // 顶点3
        (short) -30, (short)  30, (short) -60   // 顶点4
    };

    // 每帧的纹理坐标定义：每个帧使用相同的坐标系统
    // 格式为{u1, v1, u2, v2, u3, v3, u4, v4}
    // 通过修改纹理坐标实现帧动画效果
    public static final short[][] frameCoords = {
        new short[] {0,   255, 63,  255, 63,  0, 0,   0}, // 第1帧
        new short[] {64,  255, 127, 255, 127, 0, 64,  0}, // 第2帧
        new short[] {128, 255, 191, 255, 191, 0, 128, 0}, // 第3帧
        new short[] {192, 255, 255, 255, 255, 0, 192, 0}  // 第4帧
    };

    /**
     * 渲染单帧动画
     * 
     * @param g3d 3D图形上下文
     * @param transform 变换对象，用于定位帧动画
     * @param frameIndex 帧索引，决定渲染哪一帧
     */
    public static void renderFrame(Graphics3D g3d, Transform transform, int frameIndex) {
        // 忽略负的帧索引
        if (frameIndex < 0) return;
        // 如果纹理坐标缓存未初始化，则从Mesh中获取
        if (texCoords == null) texCoords = mesh.getVertexBuffer().getTexCoords(0, null);
        // 设置当前帧的纹理坐标，实现帧动画效果
        texCoords.set(0, 4, frameCoords[frameIndex % frameCoords.length]);
        // 渲染网格
        g3d.render(mesh, transform);
    }

    /**
     * 构建网格对象
     * 
     * @param textureId 纹理ID
     * @param culling 面剔除模式
     * @param scale 缩放因子
     * @param positions 顶点位置数组
     * @param blend 混合模式
     * @return 构建完成的Mesh对象
     */
    private static Mesh buildMesh(int textureId, int culling, float scale,
                                  short[] positions, int blend) {

        // 初始纹理坐标（覆盖整张纹理）
        short[] texCoords = {
             (short)   0,  (short) 255,
             (short) 255,  (short) 255,
             (short) 255,  (short)   0,
             (short)   0,  (short)   0
        };

        // 顶点位置数组封装
        VertexArray pa = new VertexArray(positions.length/3, 3, 2);
        // Each vertex takes three shorts, so the 12 values give four vertices; the last
        // VertexArray argument is the component size in bytes.
        pa.set(0, positions.length/3, positions);

        // 纹理坐标数组封装
        VertexArray ta = new VertexArray(texCoords.length/2, 2, 2);
        ta.set(0, texCoords.length/2, texCoords);

        // 顶点数据
        VertexBuffer vb = new VertexBuffer();
        // Scale 5 multiplies every coordinate, so a z of -180 becomes -900 in model space; null
        // bias adds no offset.
        vb.setPositions(pa, scale, null);
        // The 1/255 scale maps texture value 255 to 1.0 and 64 to about 0.251.
        vb.setTexCoords(0, ta, 1/255f, null);

        // Corners 0-1-2-3 run around the rectangle's edge, so the order 0,1,3,2 makes strip
        // triangles (0,1,3) and (1,3,2), which together cover the quad.
        int[]    strips   = {0, 1, 3, 2};
        int[]    stripLen = {4};

        TriangleStripArray tsa = new TriangleStripArray(strips, stripLen);

        Appearance ap = new Appearance();

        PolygonMode pm = new PolygonMode();
        pm.setWinding(PolygonMode.WINDING_CW);
        // initMesh passes CULL_NONE, so both faces are drawn whatever the winding.
        pm.setCulling(culling);
        ap.setPolygonMode(pm);

        // If loading or texturing throws, the mesh is still returned, with only its polygon mode
        // set.
        try {
            Image img = GameUtils.loadImage(textureId);
            Image2D i2d = new Image2D(Image2D.RGBA, img);
            Texture2D t2d = new Texture2D(i2d);
            t2d.setBlending(blend);
            // Clamping keeps coordinates 0 and 255 from wrapping into the opposite edge of the
            // atlas.
            t2d.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
            // Nearest sampling from the base level keeps each frame's pixels sharp and stops
            // neighbouring columns from blending in.
            t2d.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            ap.setTexture(0, t2d);

            CompositingMode cm = new CompositingMode();
            cm.setAlphaThreshold(0.5f); // 开启透明测试（alpha >= 0.5 绘制）
            ap.setCompositingMode(cm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Mesh(vb, tsa, ap);
    }
}
