/*
 * Builds and animates a layered 2D scene of ground, grass, flowers on sticks with leaves, spinning
 * rings, drifting clouds, raindrops, a rainbow, birds, butterflies, stars and fireflies, and
 * reacts to touches on clouds, flowers and rings. show loads atlas regions by name into
 * index-addressed arrays, then creates the camera and the scene objects. Each frame, render
 * applies the day or night choice from settings, handles up to two touches, spawns and removes
 * objects and fades the day and night alphas. mainRender then draws the layers back to front and
 * advances each object as it draws it. The inner classes read the outer sizes, counters and camera
 * directly, so resetCamera and resizeScene must run before any scene object is built.
 */
package com.ixvoto.twistedflowerslwplite;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/**
 * Scene state lives in these fields and is shared with every inner class, whose constructors read
 * sW, sH, groundHeight, flowerSize, the flower height range and the camera at construction time.
 */
public class Main extends Base {
    private SpriteBatch batch;
    private TextureAtlas atlas;
    /**
     * Filled in atlas order from names containing "leaf"; a leaf with flipX set uses index 1,
     * otherwise index 0.
     */
    private TextureRegion leafRegions[];
    /**
     * Flower.type picks from indexes 0 to 26, so all 27 slots are read.
     */
    private TextureRegion flowersRegions[];
    /**
     * Filled in atlas order from names containing "ring"; Ring.type picks from indexes 0 to 37.
     */
    private TextureRegion ringsRegions[];
    private TextureRegion starRegion;
    private TextureRegion fireflyRegion;
    private TextureRegion grassRegions[];
    private TextureRegion cloudsRegions[];
    private TextureRegion groundRegion;
    private TextureRegion stickRegion;
    /**
     * Index 1 is drawn during the first half of a bird's wing cycle and also sets the bird's
     * aspect ratio.
     */
    private TextureRegion birdRegions[];
    private TextureRegion raindropRegion;
    /**
     * Holds an Up and Down pair per species, so species t uses index 2t for Up and 2t+1 for Down.
     */
    private TextureRegion butterfliesRegions[];
    private Array<Butterfly> butterflies;
    private Texture rainbowTexture;
    private TextureRegion rainbowRegion;
    private Array<Chunk> chunks;
    private Array<Ring> rings;
    private Array<Cloud> clouds;
    private Array<Star> stars;
    private Array<Firefly> fireflies;
    private Array<Raindrop> raindrops;
    private Array<Bird> birds;
    /**
     * Reused every frame to turn a pointer position into world coordinates, so no vector is
     * allocated per touch.
     */
    private Vector3 touch;
    /**
     * Width across which one chunk spreads its flowers; it is set in resizeScene and read by
     * Chunk.
     */
    private float chunkWidth;
    /**
     * Added to the random chunk count in resizeScene, and subtracted again in Chunk to get the
     * spacing between chunk centres, so the scene holds this many more chunks than fit across sW.
     */
    private int chunkOffset = 6;
    private int chunksCounter;
    private float ringsCounter;
    private float flowerHeightMin;
    private float flowerHeightMax;
    /**
     * Drives the day and night blend: stars show below 0.9, fireflies below 1, and birds and
     * butterflies only above 0.5.
     */
    private float cloudsAlpha = 1;
    private float birdsTimer;
    private boolean haveCloudsToRemove;
    private int firefliesCounter = 35;
    private int starsCounter = 30;
    private float butterfliesAlpha = 1;
    private int butterfliesCounter = 25;
    private float raindropSizeX;
    private float raindropSizeY;
    /**
     * Counts drops squeezed from clouds while no rainbow is shown; render turns three of them into
     * a rainbow.
     */
    private int raindropsDropped = 0;
    private Rainbow rainbow;
    private Settings settings;
    /**
     * When ready() reports true, render reapplies the fixed day or night choice from settings.
     */
    private Timer systemTimer;
    private OrthographicCamera camera;
    private float groundWidth;
    private float groundHeight;
    private float flowerSize;
    private Effect effect;

    public Main(Game game, Resolver resolver) {
        super(game, resolver);
    }

    @Override
    public void show() {
        settings = new Settings();
        systemTimer = new Timer(1000);

        currentEffect = Integer.valueOf(settings.effect);


        // effect
        effect = new Effect(currentEffect);

        // background color
        switchEffectColor();

        // The batch flushes after 512 sprites and draws with the effect's shader, so the Effect
        // must exist first.
        batch = new SpriteBatch(512, effect.shader);

        // Picks the "high" pack when the larger of sW and sH is at least 900, else "low"; for
        // example 1280 by 720 loads high.pack.
        atlas = new TextureAtlas(Gdx.files.internal("data/" + ((sW > sH ? sW : sH) >= 900 ? "high" : "low") + ".pack"));

        //Setup rainbow
        rainbowTexture = new Texture(Gdx.files.internal("data/rainbow.png"));
        rainbowTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Screens whose larger side is at least 1024 use the 1024 by 512 area of the texture,
        // others the 768 by 386 area starting at row 513; both are close to the 2:1 shape Rainbow
        // draws.
        if ((sW > sH ? sW : sH) >= 1024) {
            rainbowRegion = new TextureRegion(rainbowTexture, 0, 0, 1024, 512);
        } else {
            rainbowRegion = new TextureRegion(rainbowTexture, 0, 513, 768, 386);
        }

        //flowers
        int counter = 0;
        int counter2 = 0;
        flowersRegions = new TextureRegion[27];
        ringsRegions = new TextureRegion[42];

        // One pass sorts regions by name; the else-if order sends a name containing both "flower"
        // and "ring" to flowers only. The counters index the fixed arrays, so more than 27 flower
        // or 42 ring names would overflow them.
        for (AtlasRegion region : atlas.getRegions()) {
            if (region.name.contains("flower")) {
                flowersRegions[counter++] = new TextureRegion(region);
            } else if (region.name.contains("ring")) {
                ringsRegions[counter2++] = new TextureRegion(region);
            } else if (region.name.contains("raindrop")) {
                raindropRegion = new TextureRegion(region);
            } else if (region.name.contains("stick")) {
                stickRegion = new TextureRegion(region);
            }
        }

        counter = 0;
        leafRegions = new TextureRegion[2];
        // The same counter pattern as above; more than two "leaf" names would overflow the array.
        for (AtlasRegion region : atlas.getRegions()) {
            if (region.name.contains("leaf")) {
                leafRegions[counter++] = new TextureRegion(region);
            }
        }

        // ground
        groundRegion = new TextureRegion(atlas.findRegion("ground"));

        // grass
        counter = 0;
        grassRegions = new TextureRegion[3];

        for (AtlasRegion region : atlas.getRegions()) {
            if (region.name.contains("grass")) {
                grassRegions[counter++] = new TextureRegion(region);
            }
        }

        //clouds
        counter = 0;
        cloudsRegions = new TextureRegion[5];

        for (AtlasRegion region : atlas.getRegions()) {
            if (region.name.contains("cloud")) {
                cloudsRegions[counter++] = new TextureRegion(region);
            }
        }

        //stars
        starRegion = new TextureRegion(atlas.findRegion("star"));

        //fireflies
        fireflyRegion = new TextureRegion(atlas.findRegion("firefly"));

        //bird
        counter = 0;
        birdRegions = new TextureRegion[2];

        for (AtlasRegion region : atlas.getRegions()) {
            if (region.name.contains("bird")) {
                birdRegions[counter++] = new TextureRegion(region);
            }
        }

        //butterfly
        butterfliesRegions = new TextureRegion[6];

        // Butterfly frames go into fixed slots by species and wing name rather than atlas order,
        // so their order in the pack does not matter.
        for (AtlasRegion region : atlas.getRegions()) {
            if (region.name.contains("butterfly1Up")) {
                butterfliesRegions[0] = new TextureRegion(region);
            } else if (region.name.contains("butterfly1Down")) {
                butterfliesRegions[1] = new TextureRegion(region);
            } else if (region.name.contains("butterfly2Up")) {
                butterfliesRegions[2] = new TextureRegion(region);
            } else if (region.name.contains("butterfly2Down")) {
                butterfliesRegions[3] = new TextureRegion(region);
            } else if (region.name.contains("butterfly3Up")) {
                butterfliesRegions[4] = new TextureRegion(region);
            } else if (region.name.contains("butterfly3Down")) {
                butterfliesRegions[5] = new TextureRegion(region);
            }
        }

        touch = new Vector3();

        // The camera must exist before regenScene, because the Cloud constructor reads its
        // position and viewport, and resizeScene needs the ground and raindrop regions loaded
        // above.
        resetCamera();
        regenScene();

        if (rainbow != null)
            rainbow = null;
        // Created after the scene, since render reads rainbow.enabled on its first frame and the
        // constructor sizes it from sH.
        rainbow = new Rainbow();
    }

    @Override
    public void dispose() {
        // The texture regions point into the atlas and the rainbow texture, so none of them may be
        // drawn after this.
        batch.dispose();
        atlas.dispose();
        rainbowTexture.dispose();
        effect.dispose();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // A new size rebuilds the camera and the whole scene, so every object gets a fresh random
        // layout.
        resetCamera();
        regenScene();

        // The old effect needs the screen size in its resolution uniform. The shader must be
        // bound between begin and end to set it.
        if (currentEffect == effectOld) {
            effect.shader.begin();
            effect.shader.setUniformf("resolution", sW, sH);
            effect.shader.end();
        }


    }

    @Override
    public void resume() {
        super.resume();

        // Skipped when show has not yet created the batch and the effect.
        if (batch != null && effect != null) {

            settings.load();

            currentEffect = Integer.valueOf(settings.effect);

            // Each case assigns the value it already has, so any value outside the four cases
            // passes through unchanged to selectShader.
            switch (currentEffect) {
                case effectNormal:
                    currentEffect = effectNormal;
                    break;
                case effectSepia:
                    currentEffect = effectSepia;
                    break;
                case effectMono:
                    currentEffect = effectMono;
                    break;
                case effectOld:
                    currentEffect = effectOld;
                    break;
            }

            effect.selectShader(currentEffect);

            if (currentEffect == effectOld) {
                effect.shader.begin();
                effect.shader.setUniformf("resolution", sW, sH);
                effect.shader.end();
            }

            // The batch keeps its old shader until told otherwise, so the newly selected one is
            // set here before the next draw.
            batch.setShader(effect.shader);
            switchEffectColor();
        }
    }

    @Override
    public void render(float delta) {

        // With automatic day change off, daySelect "0" forces day and "1" forces night each time
        // the timer fires; any other value leaves the current state alone.
        if (systemTimer.ready()) {

            batch.totalRenderCalls = 0;

            if (!settings.dayChange) {
                time = 0;
                if (settings.daySelect.equals("0")) {
                    day = true;
                    cloudsVisible = true;
                    cloudsAlpha = 1.0f;
                    bgColorCurrent.set(bgColorDay);
                } else if (settings.daySelect.equals("1")) {
                    day = false;
                    cloudsVisible = false;
                    cloudsAlpha = 0.3f;
                    bgColorCurrent.set(bgColorNight);
                }
            }
        }

        // With day change on, time collects frame seconds and day flips once it passes dayTime,
        // then restarts from zero.
        if (settings.dayChange) {
            time += delta;

            if (time > dayTime) {
                day = !day;
                time = 0;
            }

        }

        // Pointers 0 and 1 are polled, so at most two simultaneous touches act on the scene.
        for (int i = 0; i < 2; i++) {
            if (Gdx.input.isTouched(i)) {

                touch.set(Gdx.input.getX(i), Gdx.input.getY(i), 0);
                // Unprojecting is needed because the scene spans beyond the screen and the camera
                // can move, so the rect and circle tests below work in world space.
                camera.unproject(touch);

                if (cloudsVisible) {
                    for (Cloud cloud : clouds) {
                        if (cloud.rect.contains(touch.x, touch.y)) {

                            // The per-cloud timer limits a held finger to one drop every 0.15 to
                            // 0.25 s. The drop starts at a random x across the cloud and at its
                            // lower edge, since the camera's y axis points up.
                            if (cloud.timer == 0) {
                                cloud.timer = MathUtils.random(0.15f, 0.25f);
                                raindrops.add(new Raindrop(MathUtils.random(cloud.rect.x, cloud.rect.x + cloud.width), cloud.y));
                                // Drops count toward a rainbow only while none is showing. Three
                                // drops trigger one further down in render.
                                if (!rainbow.enabled)
                                    raindropsDropped++;
                            }
                        }
                    }
                }

                for (Chunk chunk : chunks) {

                    for (Flower flower : chunk.flowers) {
                        if (flower.circle.contains(touch.x, touch.y)) {
                            // The 0.5 s touch timer keeps a held finger from toggling the flower
                            // every frame; each accepted touch flips both its bobbing and its
                            // spinning.
                            if (flower.touchTimer == 0) {
                                flower.touchTimer = 0.5f;
                                flower.jump = !flower.jump;
                                flower.rotation = !flower.rotation;
                            }
                        }

                    }
                }

                for (Ring ring : rings) {
                    if (ring.circle.contains(touch.x, touch.y)) {

                        // Same debounce as for flowers, but a touch only starts or stops the
                        // ring's spin.
                        if (ring.touchTimer == 0) {
                            ring.touchTimer = 0.5f;
                            ring.rotation = !ring.rotation;
                        }
                    }
                }

            }
        }

        // Clouds are only marked for removal in mainRender, so they are dropped one frame after
        // they leave the view.
        if (haveCloudsToRemove) {
            for (int i = 0; i < clouds.size; i++) {
                Cloud cloud = clouds.get(i);
                if (cloud.remove) {
                    clouds.removeIndex(i);
                }
            }
        }

        // Clouds
        if (clouds.size < 6) {
            // Adds at most one cloud per frame; regenScene starts with five, so the sixth enters
            // from a screen edge on the first frame.
            clouds.add(new Cloud());
        }

        if (cloudsVisible) {

            // Clouds and butterflies fade in at a third per second, so from the 0.5 night floor
            // clouds reach full opacity in 1.5 s.
            if (cloudsAlpha < 1.0f)
                cloudsAlpha += delta / 3.0f;
            if (cloudsAlpha > 1.0f)
                cloudsAlpha = 1.0f;

            if (butterfliesAlpha < 1.0f)
                butterfliesAlpha += delta / 3.0f;
            if (butterfliesAlpha > 1.0f)
                butterfliesAlpha = 1.0f;

            // A whole batch of butterfliesCounter is added, not just the shortfall; butterflies
            // are never removed here, so this fills the empty array once after each regenScene.
            if (butterflies.size < butterfliesCounter) {
                for (int i = 0; i < butterfliesCounter; i++) {
                    butterflies.add(new Butterfly());
                }
            }

        } else {
            // At night clouds fade down to a floor of 0.5, where mainRender's birds and
            // butterflies block, which needs more than 0.5, is skipped entirely.
            if (cloudsAlpha > 0.5f)
                cloudsAlpha -= delta / 3.0f;
            if (cloudsAlpha < 0.5f)
                cloudsAlpha = 0.5f;

            if (butterfliesAlpha > 0)
                butterfliesAlpha -= delta;
            if (butterfliesAlpha < 0)
                butterfliesAlpha = 0;

            // Pending drops are cleared, and a showing rainbow gets direction 0 so Rainbow.update
            // fades it out.
            raindropsDropped = 0;
            if (rainbow.enabled)
                rainbow.direction = 0;


            // Fireflies and stars follow the same fill-once rule as butterflies.
            if (fireflies.size < firefliesCounter) {
                for (int i = 0; i < firefliesCounter; i++) {
                    fireflies.add(new Firefly());
                }
            }

            if (stars.size < starsCounter) {
                for (int i = 0; i < starsCounter; i++) {
                    stars.add(new Star());
                }
            }
        }

        // Raindrops
        if (raindrops.size > 0) {
            for (int i = 0; i < raindrops.size; i++) {
                if (raindrops.get(i).remove) {
                    raindrops.removeIndex(i);
                }
            }
        }

        // Because drops only count while no rainbow is enabled, a new rainbow cannot start until
        // the current one has faded out.
        if (raindropsDropped >= 3) {
            raindropsDropped = 0;

            rainbow.enabled = true;
            rainbow.direction = 1;
            // The rainbow's left edge lands between the view's left edge and a quarter view right
            // of centre; with the camera at 360 and a 720 wide view that is 0 to 540.
            rainbow.x = MathUtils.random(camera.position.x - camera.viewportWidth / 2, camera.position.x + camera.viewportWidth / 4);
            if (rainbow.x > sW * 2)
                rainbow.x -= rainbow.sizeX;


        }

        if (rainbow.enabled) {
            rainbow.update(delta);
        }

        // birds
        for (int i = 0; i < birds.size; i++) {
            if (birds.get(i).remove) {
                birds.removeIndex(i);
            }
        }

        if (cloudsVisible) {
            // At most three birds fly at once; a 2 to 4 s timer is armed when zero and a bird is
            // added when it runs out, so birds arrive one at a time.
            if (birds.size < 3) {
                if (birdsTimer == 0) {
                    birdsTimer = MathUtils.random(2.0f, 4.0f);
                } else {
                    birdsTimer -= delta;
                    if (birdsTimer < 0) {
                        birdsTimer = 0;
                        birds.add(new Bird());
                    }
                }
            }
        }

        if (isAndroid)
            limitFPS();

        // Escape only ends the app off Android.
        if (!isAndroid && Gdx.input.isKeyPressed(Input.Keys.ESCAPE)) {
            // exit
            Gdx.app.exit();
        }

        mainRender(delta);
    }

    private void mainRender(float delta) {

        super.render(delta);

        // On Android the camera's x is sW / 2 shifted by the negative of
        // resolver.getxPixelOffset(), which pans the wider scene.
        if (isAndroid) {
            camera.position.x = sW / 2 - resolver.getxPixelOffset();
        }

        camera.update();

        // Layers are drawn back to front, from the rainbow to the ground, and each object is
        // updated inside its draw loop, so hidden layers such as stars by day or birds at night do
        // not advance.
        batch.setProjectionMatrix(camera.combined);
        batch.begin();

        if (rainbow.enabled) {
            batch.setColor(1, 1, 1, rainbow.alpha);
            // The base sits 2 units below the ground top, so the ground drawn last hides its lower
            // edge.
            batch.draw(rainbowRegion, rainbow.x, groundHeight - 2, rainbow.sizeX, rainbow.sizeY);
            batch.setColor(1, 1, 1, 1);
        }

        // stars
        if (cloudsAlpha < 0.9f) {

            // Stars grow more opaque as cloudsAlpha falls, reaching 0.5 at the night floor.
            batch.setColor(1, 1, 1, 1 - cloudsAlpha);
            for (Star star : stars) {
                star.update(delta);
                // The origin at half the star's size makes it spin about its centre.
                batch.draw(starRegion, star.x, star.y, star.size * 0.5f, star.size * 0.5f, star.size, star.size, 1, 1, star.angle);
            }
            batch.setColor(1, 1, 1, 1);
        }

        //clouds
        batch.setColor(1, 1, 1, cloudsAlpha);

        //Raindrops
        for (Raindrop raindrop : raindrops) {
            // The cloud alpha set just above also applies to raindrops.
            raindrop.update(delta);
            batch.draw(raindropRegion, raindrop.x, raindrop.y, raindropSizeX, raindropSizeY);
        }

        for (Cloud cloud : clouds) {
            cloud.update(delta);
            batch.draw(cloudsRegions[cloud.type], cloud.rect.x, cloud.rect.y, cloud.width, cloud.height);
            // The flag set here makes render run its removal scan on the next frame.
            if (cloud.remove)
                haveCloudsToRemove = true;
        }
        batch.setColor(1, 1, 1, 1);

        //rings
        for (Ring ring : rings) {
            ring.update(delta);
            // The circle's centre minus its radius gives the corner; the radius is half of size,
            // so the square sprite covers the circle.
            batch.draw(ringsRegions[ring.type], ring.circle.x - ring.circle.radius, ring.circle.y - ring.circle.radius, ring.size, ring.size);
        }

        for (Chunk chunk : chunks) {
            // sticks
            for (Flower flower : chunk.flowers) {
                // The stick is 2 units wide and runs from just under the ground top to the head's
                // centre, so its length follows the head as it bobs.
                batch.draw(stickRegion, flower.x, groundHeight - 1, 2, flower.circle.y - groundHeight);

                if (flower.haveLeafs) {
                    for (Leaf leaf : flower.leafs) {
                        // The negative height flips the leaf vertically so it hangs downward from
                        // leaf.y.
                        batch.draw(leafRegions[leaf.flipX ? 1 : 0], leaf.x, leaf.y, leaf.size, -leaf.size);

                    }
                }
            }

            // Grass is drawn in the same pass as the sticks, so the flower heads drawn in the next
            // loop cover grass from every chunk.
            if (chunk.haveGrass) {
                // grass
                batch.draw(grassRegions[chunk.grass.type], chunk.grass.x, groundHeight - 1, chunk.grass.width, chunk.grass.height);
            }

        }

        // Heads get a separate pass after all sticks, leaves and grass, so no neighbouring chunk's
        // stems are drawn over them.
        for (Chunk chunk : chunks) {

            for (Flower flower : chunk.flowers) {
                flower.update(delta);

                // Drawn at twice the radius, which is the flower's size, with the origin at the
                // centre so rotationAngle spins it in place.
                batch.draw(flowersRegions[flower.type], flower.circle.x - flower.circle.radius, flower.circle.y - flower.circle.radius, flower.circle.radius, flower.circle.radius, flower.circle.radius * 2, flower.circle.radius * 2, 1, 1, flower.rotationAngle);

            }
        }


        //fireflies
        if (cloudsAlpha < 1.0f) {
            // Fireflies share the star fade, fully opaque at zero cloud alpha and at half alpha at
            // the night floor.
            batch.setColor(1, 1, 1, 1 - cloudsAlpha);
            for (Firefly firefly : fireflies) {
                firefly.update(delta);
                batch.draw(fireflyRegion, firefly.x, firefly.y, firefly.size, firefly.size);
            }
            batch.setColor(1, 1, 1, 1);
        }

        // Above 0.5 these draw; at the night floor of exactly 0.5 they stop updating as well as
        // drawing.
        if (cloudsAlpha > 0.5f) {
            //birds
            for (Bird bird : birds) {
                bird.update(delta);
                // Frame 1 shows while state is under 0.02, frame 0 after; the negative width
                // mirrors birds with direction 0, which fly left.
                batch.draw(birdRegions[bird.state < 0.02 ? 1 : 0], bird.x, bird.y, bird.direction == 0 ? -bird.sizeX : bird.sizeX, bird.sizeY);
            }

            //butterflies
            batch.setColor(1, 1, 1, butterfliesAlpha);
            for (Butterfly butterfly : butterflies) {
                butterfly.update(delta);
                // While state is under 0.02 the Up frame is drawn at full height, otherwise Down
                // at half height; type 2 uses indexes 4 and 5.
                batch.draw(butterfliesRegions[butterfly.type * 2 + (butterfly.state < 0.02 ? 0 : 1)], butterfly.x, butterfly.y, butterfly.size, butterfly.size / (butterfly.state < 0.02 ? 1 : 2));
            }
            batch.setColor(1, 1, 1, 1);
        }

        //ground
        for (int i = 0; i < sW / groundWidth + 3; i++) {
            // Tiles start at x 0 and repeat sW / groundWidth + 3 times; with sW 720 and
            // groundWidth 200 the bound is 6.6, so seven tiles cover 0 to 1400.
            batch.draw(groundRegion, i * groundWidth, 0, groundWidth, groundHeight);
        }

        batch.end();
    }

    /**
     * A new camera replaces the old one, and the scene objects read the outer field each time, so
     * they follow the new one.
     */
    private void resetCamera() {
        camera = new OrthographicCamera(sW, sH);
        // With y pointing up, y grows upward from the screen bottom, which every height in the
        // scene assumes.
        camera.setToOrtho(false, sW, sH);
        camera.position.set(sW / 2, sH / 2, 0);
    }

    private void regenScene() {

        // Sizes must be recomputed before any chunk, ring or cloud is built, since their
        // constructors read them.
        resizeScene();

        if (chunks != null) {
            chunks.clear();
            chunks = null;
        }

        // Each chunk gets its index, which Chunk turns into its x position.
        chunks = new Array<Chunk>();
        for (int i = 0; i < chunksCounter; i++) {
            chunks.add(new Chunk(i));
        }

        if (rings != null) {
            rings.clear();
            rings = null;
        }
        rings = new Array<Ring>();
        // Wider screens, with sW above 480, get 25 rings; others get 15.
        ringsCounter = sW > 480 ? 25 : 15;
        for (int i = 0; i < ringsCounter; i++) {
            rings.add(new Ring());
        }

        // The first clouds use the constructor that scatters them across the screen instead of
        // starting at an edge.
        clouds = new Array<Cloud>();
        for (int i = 0; i < 5; i++) {
            clouds.add(new Cloud(true));
        }

        if (fireflies != null) {
            fireflies.clear();
            fireflies = null;
        }
        // These lists start empty and render refills stars, fireflies and butterflies by day or
        // night, while raindrops and birds come from touches and the bird timer.
        fireflies = new Array<Firefly>();

        if (stars != null) {
            stars.clear();
            stars = null;
        }
        stars = new Array<Star>();

        if (butterflies != null) {
            butterflies.clear();
            butterflies = null;
        }
        butterflies = new Array<Butterfly>();

        if (raindrops != null) {
            raindrops.clear();
            raindrops = null;
        }
        raindrops = new Array<Raindrop>();

        if (birds != null) {
            birds.clear();
            birds = null;
        }
        birds = new Array<Bird>();
        birdsTimer = 0;
    }

    private void resizeScene() {

        // Wider screens get 5 to 7 chunks and others 3 to 4, plus chunkOffset, for example 6 + 6 =
        // 12.
        chunksCounter = (sW > 480 ? MathUtils.random(5, 7) : MathUtils.random(3, 4)) + chunkOffset;
        // The denominator is the random part plus 2; for sW 720 with 12 chunks, chunkWidth is 720
        // / 8 = 90 while chunk centres sit 720 / 6 = 120 apart.
        chunkWidth = sW / (chunksCounter - (chunkOffset - 2));

        groundWidth = groundRegion.getRegionWidth();
        groundHeight = groundRegion.getRegionHeight();

        float ratio = groundWidth / groundHeight;

        // Ground height becomes 12% of sH, keeping the region's aspect; a 256 by 64 region with sH
        // 1280 gives 614.4 by 153.6.
        groundWidth = (0.12f * sH) * ratio;
        groundHeight = groundWidth / ratio;

        //flowers
        flowerHeightMin = groundHeight - 2 + (sH * 0.05f);
        // Flower heads rest from 5% to 20% of sH above the ground top, less 2 units.
        flowerHeightMax = flowerHeightMin + sH * 0.15f;
        // Heads are sH/14 on landscape screens and sH/16 otherwise, for example 80 when sH is 1280
        // in portrait.
        flowerSize = sH / ((sW > sH) ? 14 : 16);

        raindropSizeX = raindropRegion.getRegionWidth();
        raindropSizeY = raindropRegion.getRegionHeight();

        ratio = raindropSizeY / raindropSizeX;

        // Drop width is the larger screen side over 150, keeping the region's aspect, so a 1280
        // side gives about 8.5.
        raindropSizeX = ((sW > sH ? sW : sH) / 150.0f);
        raindropSizeY = raindropSizeX * ratio;

    }

    /**
     * A vertical slice of the ground holding an optional grass tuft and a row of flowers.
     */
    private class Chunk {
        public final float x;
        public final boolean haveGrass;
        public Grass grass;
        public final int flowersCounter;
        public Array<Flower> flowers;

        public Chunk(int order) {

            // Centres sit half a spacing plus order times the spacing, where spacing is sW over
            // the random part of the chunk count, so with 120 spacing they fall at 60, 180 and on.
            float xCenter = ((sW / (chunksCounter - chunkOffset)) / 2);
            x = xCenter + order * (sW / (chunksCounter - chunkOffset));

            // Values 1 to 5 out of 1 to 10 pass, so half the chunks have grass.
            haveGrass = (MathUtils.random(1, 10) < 6);

            if (haveGrass) {
                grass = new Grass(x);
            }

            flowersCounter = sW > 800 ? MathUtils.random(3, 4) : MathUtils.random(2, 3);
            flowers = new Array<Flower>();
            for (int i = 0; i < flowersCounter; i++) {
                // Flowers spread evenly from x - chunkWidth / 2 to x + chunkWidth / 2; three
                // flowers with x 60 and width 90 stand at 15, 60 and 105.
                flowers.add(new Flower(x - chunkWidth / 2 + (flowersCounter == 2 ? (i * chunkWidth) : (i * (chunkWidth / (flowersCounter - 1)))), MathUtils.random(flowerHeightMin, flowerHeightMax)));
            }


        }
    }

    /**
     * A cloud keeps its moving position in rect, which touches test against; x and y keep only the
     * spawn values.
     */
    private class Cloud {
        /**
         * Seconds left before this cloud can drop rain again; zero means ready.
         */
        public float timer;
        public int type;
        public float y;
        public float x;
        public float speed;
        public int direction;
        public float width, height;
        public boolean remove;
        public Rectangle rect;

        public Cloud() {
            timer = 0;
            type = MathUtils.random(0, 4);

            int side = MathUtils.random(0, 1);

            // The region size is read only for its aspect ratio, then replaced by a width from sW.
            width = cloudsRegions[type].getRegionWidth();
            height = cloudsRegions[type].getRegionHeight();

            float ratio = width / height;

            // Types 0 to 2 take half of sW in portrait or sW / 3.5 otherwise, types 3 and 4 a
            // third or a fifth, then scaled by 0.75 to 1.
            if (type < 3) {
                width = sW / (sW < sH ? 2.0f : 3.5f);
            } else {
                width = sW / (sW < sH ? 3 : 5);
            }

            width *= MathUtils.random(0.75f, 1.0f);

            height = width / ratio;

            // Side 0 starts just past the left view edge and moves right; side 1 starts at the
            // right edge and moves left. Both starts sit exactly on the removal bounds in update,
            // whose strict tests keep new clouds.
            x = side == 0 ? (camera.position.x - ((camera.viewportWidth / 2) + width)) : (camera.position.x + camera.viewportWidth / 2);
            y = MathUtils.random(sH * 0.6f, sH * 0.9f);
            direction = side == 0 ? 1 : 0;
            speed = MathUtils.random(20, 40);
            rect = new Rectangle(x, y, width, height);
            remove = false;
        }

        /**
         * Used only for the opening clouds, which are placed anywhere from one width left of 0 up
         * to sW.
         */
        public Cloud(boolean first) {
            this();
            x = MathUtils.random(-width, sW);
            rect.x = x;
        }

        public void update(float delta) {
            if (timer > 0) {
                timer -= delta;
                if (timer < 0)
                    timer = 0;
            }

            // Speed is 20 to 40 units per second along the chosen direction.
            rect.x += (direction == 0 ? -speed : speed) * delta;

            // Removal waits until a full cloud width past either view edge, so the cloud has left
            // the screen before it goes.
            if (rect.x < camera.position.x - ((camera.viewportWidth / 2) + width) || rect.x > camera.position.x + ((camera.viewportWidth / 2) + width)) {
                remove = true;
            }
        }
    }

    private class Grass {
        public final int type;
        public final float x;
        public float width, height;

        public Grass(float x) {
            type = MathUtils.random(0, 2);
            width = grassRegions[type].getRegionWidth();
            height = grassRegions[type].getRegionHeight();

            float ratio = height / width;

            // Height is 5% to 10% of sH, width keeps the region's aspect, and the tuft is centred
            // on the chunk's x.
            height = sH * MathUtils.random(0.05f, 0.1f);

            width = height / ratio;

            this.x = x - (width / 2);
        }

    }

    /**
     * A flower head on a stick; y is its rest height and circle.y its current height while
     * bobbing.
     */
    private class Flower {
        public final float x;
        public final float y;
        public final float size;
        public final int type;
        /**
         * Used both for touch tests and as the drawn head, with a radius of half the size.
         */
        public final Circle circle;
        public boolean haveLeafs;
        public Array<Leaf> leafs;

        public boolean rotation;
        public float rotationSpeed;
        public int rotationDirection;
        public float rotationAngle = 0;

        public boolean jump;
        public float touchTimer;
        public float jumpSpeed;
        public float jumpDistance;

        private int jumpDirection = 0;
        private float jumpTimeInterval;
        private float jumpTime = 0;
        private boolean jumpFreeze = false;


        public Flower(float x, float y) {
            this.x = x;
            this.y = y;

            size = flowerSize * MathUtils.random(0.7f, 1.2f);
            type = MathUtils.random(0, 26);

            circle = new Circle(x, y, size * 0.5f);

            haveLeafs = MathUtils.randomBoolean();

            if (haveLeafs) {
                int leafsCounter = MathUtils.random(1, 3);

                leafs = new Array<Leaf>();
                for (int i = 0; i < leafsCounter; i++) {
                    // Leaves sit between a quarter of the head size above the ground and one head
                    // size below the head.
                    leafs.add(new Leaf(this.x, MathUtils.random(groundHeight + (size / 4), this.y - size)));
                }
            }

            rotation = MathUtils.randomBoolean();

            rotationSpeed = MathUtils.random(20, 60);
            rotationDirection = MathUtils.random(0, 1);

            // A new flower either both spins and bobs or does neither until touched.
            jump = rotation;

            jumpSpeed = MathUtils.random(10, 35);
            // The bob depth is 10% to 30% of the head's height above the ground.
            jumpDistance = (this.y - groundHeight) * MathUtils.random(0.1f, 0.3f);
            jumpTimeInterval = MathUtils.random(1.0f, 2.5f);

        }



        public void update(float delta) {

            // After the timer drops below zero, the next update clears it and picks a new spin
            // direction, so the flower accepts touches again one frame later.
            if (touchTimer > 0) {
                touchTimer -= delta;
            } else if (touchTimer < 0) {
                touchTimer = 0;
                rotationDirection = MathUtils.random(0, 1);
            }

            if (rotation) {
                rotationAngle += (rotationDirection == 0 ? -rotationSpeed : rotationSpeed) * delta;

                if (rotationAngle > 360 || rotationAngle < -360)
                    rotationAngle = 0;
            }


            // The head moves down at jumpSpeed to y - jumpDistance, pauses jumpTimeInterval
            // seconds, rises back to y and pauses again; with depth 30 and speed 15 each leg takes
            // 2 s.
            if (jump) {
                if (!jumpFreeze) {
                    circle.y += (jumpDirection == 0 ? -jumpSpeed * delta : jumpSpeed * delta);

                    // Reaching either end clamps the head there and reverses direction during the
                    // pause.
                    if (circle.y <= y - jumpDistance) {
                        circle.y = y - jumpDistance;
                        jumpDirection = 1;
                        jumpFreeze = true;

                    } else if (circle.y >= y) {
                        circle.y = y;
                        jumpDirection = 0;
                        jumpFreeze = true;
                    }
                } else {
                    jumpTime += delta;
                    if (jumpTime >= jumpTimeInterval) {
                        jumpFreeze = false;
                        jumpTime = 0;
                    }
                }
            }
        }
    }

    private class Leaf {
        public float x;
        public float y;
        public float size;
        public boolean flipX;

        public Leaf(float x, float y) {
            int lor = MathUtils.random(0, 1);
            size = MathUtils.random(flowerSize * 0.2f, flowerSize * 0.3f);
            // With lor 0 the leaf sits left of the stick and uses the flipped region; otherwise it
            // starts at the stick's x.
            this.x = lor == 0 ? x - size : x;
            if (lor == 0) {
                flipX = true;
            }
            this.y = y;
        }
    }

    private class Ring {
        public final Circle circle;
        public final int type;
        public final float size;
        public boolean rotation;
        public float touchTimer;
        public float rotationTimer;
        public float rotationSpeed;
        public int rotationDirection;
        public float rotationAngle;
        public float rotationDelay;

        public Ring() {
            touchTimer = 0;
            rotationAngle = 0;
            rotationTimer = 0;

            // Rings spread over 0 to twice sW on landscape screens, or three times sW in portrait.
            float tempX = MathUtils.random(0, sW * (sW > sH ? 2 : 3));
            // Heights run from 3% of sH below the ground top up to the highest flower rest height.
            float tempY = MathUtils.random(groundHeight - sH * 0.03f, flowerHeightMax);
            size = MathUtils.random(flowerSize * 0.3f, flowerSize * 1.2f);
            circle = new Circle(tempX, tempY, size * 0.5f);

            type = MathUtils.random(0, 37);
            rotation = MathUtils.randomBoolean();
            rotationSpeed = MathUtils.random(1, 7);
            rotationDirection = MathUtils.random(0, 1);
            rotationDelay = MathUtils.random(1.0f, 3.0f);
        }

        public void update(float delta) {
            // Counts the touch debounce down and clamps it to zero.
            if (touchTimer > 0) {
                touchTimer -= delta;
            } else if (touchTimer < 0) {
                touchTimer = 0;
            }

            if (rotationTimer > 0) {
                rotationTimer -= delta;
            }
            // When the pause after a full turn runs out, spinning restarts in a new random
            // direction.
            if (rotationTimer < 0) {
                rotationTimer = 0;
                rotation = true;
                rotationDirection = MathUtils.random(0, 1);
            }

            if (rotation) {
                // Ring speed 1 to 7 times 100 gives 100 to 700 degrees per second. After one full
                // turn the ring stops and waits rotationDelay seconds, then the rotationTimer
                // check above starts it again in a new random direction.
                rotationAngle += (rotationDirection == 0 ? -rotationSpeed : rotationSpeed) * (delta * 100);

                if (rotationAngle > 360 || rotationAngle < -360) {
                    rotationAngle = 0;
                    rotation = false;
                    rotationTimer = rotationDelay;
                }

                // While spinning the ring also drifts one unit per frame along its current angle,
                // tracing a small loop each turn.
                circle.x += MathUtils.cosDeg(rotationAngle);
                circle.y += MathUtils.sinDeg(rotationAngle);
            }

        }
    }

    private class Firefly {
        public float x;
        public float y;
        public float size;
        public int directionX;
        public int directionY;
        public float speed;
        public float startX;
        public float yLimit = sH / 2;
        public float areaWidth;

        public Firefly() {
            areaWidth = MathUtils.random(sW * 0.15f, sW * 0.5f);
            startX = this.x = MathUtils.random(sW * 0.2f, sW * 2);
            this.y = MathUtils.random(groundHeight * 1.2f, yLimit);
            size = flowerSize / MathUtils.random(3.0f, 5.0f);
            directionX = MathUtils.random(0, 1);
            directionY = MathUtils.random(0, 1);

            areaWidth = MathUtils.random(sW / 2, sW * 2);
            speed = MathUtils.random(10.0f, 40.0f);

        }

        public void update(float delta) {

            // Each axis has a 6 in 101 chance per frame to reverse, giving the wandering path.
            if (MathUtils.random(0, 100) < 6)
                directionX = (directionX == 0 ? 1 : 0);
            if (MathUtils.random(0, 100) < 6)
                directionY = (directionY == 0 ? 1 : 0);

            x += (directionX == 0 ? -speed : speed) * delta;
            y += (directionY == 0 ? -speed : speed) / 2 * delta;

            // Fireflies bounce inside a box from their start x across areaWidth, and from 1.2
            // times groundHeight up to half of sH.
            if (x < startX) {
                x = startX;
                directionX = 1;
            } else if (x > startX + areaWidth) {
                x = startX + areaWidth;
                directionX = 0;
            }

            if (y < groundHeight * 1.2f) {
                y = groundHeight * 1.2f;
                directionY = 1;
            } else if (y > yLimit) {
                y = yLimit;
                directionY = 0;
            }

        }

    }

    private class Raindrop {
        public float x;
        public float y;
        public float speed;
        public boolean remove = false;

        public Raindrop(float x, float y) {
            this.x = x;
            this.y = y;
            speed = MathUtils.random(7.0f, 10.0f);
        }

        public void update(float delta) {

            // Speed 7 to 10 times 100 gives 700 to 1000 units per second.
            y -= speed * delta * 100;

            // A drop is removed once it has fallen a full drop height below the ground top, hidden
            // behind the ground.
            if (y < groundHeight - raindropSizeY) {
                remove = true;
            }
        }

    }

    /**
     * Shown after three raindrops; its height is 55% of sH and its width twice that.
     */
    private class Rainbow {
        public float x;
        public float sizeX;
        public float sizeY;
        public float alpha;
        public int direction;
        public float timer;
        public boolean enabled = false;

        public Rainbow() {
            sizeY = (sH * 0.55f);
            sizeX = sizeY * 2;
        }

        public void update(float delta) {

            // Direction 1 fades in at one unit per second to 0.6 and starts a 7 s hold; direction
            // 0 fades out to zero and disables the rainbow, about 8.2 s in all.
            if (direction == 1 && alpha < 0.6f) {
                alpha += delta;
                if (alpha > 0.6f) {
                    alpha = 0.6f;
                    timer = 7.0f;
                }
            } else if (direction == 0 && alpha > 0) {
                alpha -= delta;
                if (alpha < 0) {
                    alpha = 0;
                    enabled = false;
                }
            }

            // When the hold runs out the rainbow switches to fading out.
            if (timer > 0) {
                timer -= delta;
                if (timer < 0) {
                    timer = 0;
                    direction = 0;
                }
            }
        }

    }

    private class Bird {
        public float speed;
        public float state;
        public float sizeX, sizeY;
        public int direction;
        public boolean remove;

        public float x;
        public float y;

        public Bird() {
            speed = MathUtils.random(3.0f, 5.0f);
            float ratio = (float) birdRegions[1].getRegionWidth() / birdRegions[1].getRegionHeight();
            sizeX = flowerSize * MathUtils.random(0.5f, 0.9f);
            sizeY = sizeX / ratio;

            direction = MathUtils.random(0, 1);
            // Direction 0 starts half a view beyond the right edge and flies left; direction 1
            // starts past the left edge and flies right.
            if (direction == 0) {
                this.x = camera.position.x + camera.viewportWidth;
            } else {
                x = camera.position.x - (camera.viewportWidth + sizeX);
            }
            this.y = MathUtils.random(sH * 0.4f, sH * 0.8f);

        }

        public void update(float delta) {

            // State climbs a third of frame time and wraps past 0.04, so the wing cycle lasts 0.12
            // s.
            state += delta / 3;
            if (state > 0.04f) {
                state = 0;
            }

            this.x += (direction == 0 ? -speed : speed) * delta * 100;

            // A bird is removed two widths past the edge it flies toward, at 300 to 500 units per
            // second.
            if (direction == 0) {
                if (x < camera.position.x - (camera.viewportWidth / 2 + sizeX * 2)) {
                    remove = true;
                }
            } else {
                if (x > camera.position.x + camera.viewportWidth / 2 + sizeX * 2) {
                    remove = true;
                }
            }
        }

    }

    private class Star {
        public float x;
        public float y;
        public float angle = 0;
        public float speed = 0;
        public float size;
        public boolean rotate;
        public int rotateDirection;

        public Star() {
            x = MathUtils.random(0, sW * 2);
            y = MathUtils.random(sH * 0.7f, sH);

            speed = MathUtils.random(10.0f, 50.0f);
            // Seven of the eleven values 0 to 10 pass, so about 64% of stars spin.
            rotate = MathUtils.random(0, 10) < 7;
            rotateDirection = MathUtils.random(0, 1);
            // The integer divisor 2, 3 or 4 makes stars a half, third or quarter of flowerSize.
            size = flowerSize / MathUtils.random(2, 4);
        }

        public void update(float delta) {

            if (rotate) {
                angle += (rotateDirection == 0 ? -speed : speed) * delta;

                if (angle > 360 || angle < -360)
                    angle = 0;
            }
        }
    }

    private class Butterfly {
        public float x;
        public float y;
        public float speed;
        public float size;
        public float xLimit = sW * 2;
        public float yLimit = sH / 2;
        public int type;
        public int directionX;
        public int directionY;

        public float state;

        public Butterfly() {
            // Butterflies live in x from 0 to twice sW and y from groundHeight to half of sH.
            this.x = MathUtils.random(0, xLimit);
            this.y = MathUtils.random(groundHeight, yLimit);
            size = (flowerSize / MathUtils.random(3, 5));
            type = MathUtils.random(0, 2);
            directionX = MathUtils.random(0, 1);
            directionY = MathUtils.random(0, 1);

            speed = MathUtils.random(50.0f, 70.0f);
        }

        public void update(float delta) {

            // The wing state wraps every 0.2 s; the bird's in Bird.update wraps every 0.12 s.
            state += delta / 5;
            if (state > 0.04f) {
                state = 0;
            }

            x += (directionX == 0 ? -speed : speed) * delta;
            y += (directionY == 0 ? -speed : speed) * 0.3f * delta;

            // Directions change only at these bounds, so each butterfly flies straight until it
            // bounces off an edge.
            if (x > xLimit) {
                x = xLimit;
                directionX = 0;
            } else if (x < 0) {
                x = 0;
                directionX = 1;
            }

            if (y > yLimit) {
                y = yLimit;
                directionY = 0;
            } else if (y < groundHeight) {
                y = groundHeight;
                directionY = 1;
            }

        }
    }

}
