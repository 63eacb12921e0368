// Local Parse server for the client SDK's jobs: parse-server on PostgreSQL, on 127.0.0.1.
// Settings come from the environment; the defaults are plain local ones.
const { ParseServer } = require('parse-server');

const port = Number(process.env.PARSE_PORT || 1337);
const appId = process.env.PARSE_APP_ID || 'calvaza-app';
const masterKey = process.env.PARSE_MASTER_KEY || 'calvaza-master';
const serverURL = `http://127.0.0.1:${port}/parse`;

// The classes the SDK reads and saves, with their columns. Clients may not create classes.
const pointer = targetClass => ({ type: 'Pointer', targetClass });
const classes = {
  MappingProject: {
    name: { type: 'String' }, visible: { type: 'Boolean' }, isDebug: { type: 'Boolean' },
    buildingId: { type: 'String' }, token: { type: 'String' },
    buildingIdBg: { type: 'String' }, tokenBg: { type: 'String' },
    floorName: { type: 'String' }, gpsFloorlayer: { type: 'String' },
    inToOut: { type: 'Number' }, outToIn: { type: 'Number' }, powerThreshold: { type: 'Number' },
    zoom: { type: 'Number' }, angle: { type: 'Number' }, navigationZoom: { type: 'Number' },
  },
  App: { name: { type: 'String' }, projects: { type: 'Relation', targetClass: 'MappingProject' } },
  BeaconMap: { mac: { type: 'String' }, project: pointer('MappingProject') },
  Punch: {
    floor: { type: 'String' }, locationRegion: { type: 'String' }, lonlat: { type: 'GeoPoint' },
    userId: { type: 'String' }, project: pointer('MappingProject'), app: pointer('App'),
    appName: { type: 'String' },
  },
  Background: {
    project: pointer('MappingProject'), deviceId: { type: 'String' }, floorName: { type: 'String' },
    locationRegion: { type: 'String' }, locationRegions: { type: 'Array' }, lonlat: { type: 'GeoPoint' },
    enterAt: { type: 'Date' }, leaveAt: { type: 'Date' }, durationTime: { type: 'Number' },
    phoneNumber: { type: 'String' }, userDescription: { type: 'String' },
  },
};

async function createClasses() {
  for (const [className, fields] of Object.entries(classes)) {
    const res = await fetch(`${serverURL}/schemas/${className}`, {
      method: 'POST',
      headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' },
      body: JSON.stringify({ className, fields }),
    });
    const body = await res.json();
    // 103: the class exists already (a database kept from an earlier run).
    if (!res.ok && body.code !== 103) {
      throw new Error(`creating ${className}: ${JSON.stringify(body)}`);
    }
  }
}

async function main() {
  await ParseServer.startApp({
    appId,
    masterKey,
    clientKey: process.env.PARSE_CLIENT_KEY || 'calvaza-client',
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse',
    serverURL,
    mountPath: '/parse',
    host: '127.0.0.1',
    port,
  });
  await createClasses();
  console.log(`classes ready, serving ${serverURL}`);
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
